package dk.daldelia.android.currency.service;

/**
 * Told when a currency is added to or removed from the favourites.
 */
public interface OnCurrencyFavoritesChangedListener {
    void onCurrencyFavoritesChanged();
}
