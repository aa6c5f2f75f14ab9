package dk.daldelia.android.integration;

/**
 * Notified through GenericListener when a favourite security was added or removed.
 */
public interface OnFavoritesChanged {

    void onFavoriteChanged();
}
