/*
 * Keeps one in-memory list of favorite securities for the current user and agreement, stored
 * through the shared object mapper in a private app file named after the agreement key. A single
 * lazily created instance listens for agreement changes and logout. An agreement change saves the
 * list under the old key and loads the list for the new key; logout saves the list and drops it.
 * Adding and deleting rewrite the whole file on a background thread and then notify
 * OnFavoritesChanged listeners. While the list is dropped, the mutators do nothing, getFavorites
 * returns null and isFavorite returns false.
 */
package dk.daldelia.android.investment.integration;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.GenericListener.Visitor;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnFavoritesChanged;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.investment.InvestmentConfigurationProvider;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavoritesArchive implements OnAgreementChangedListener, OnLogoutListener {

	/**
	 * Listeners added here are called when addFavorite inserts a new security and on every
	 * deleteFavorite call.
	 */
	public static void registerOnFavoritesChanged(OnFavoritesChanged favoriteListener) {
		GenericListener.registerListener(favoriteListener, OnFavoritesChanged.class);
	}

	public static void unregisterOnFavoritesChanged(OnFavoritesChanged favoriteListener) {
		GenericListener.unregisterListener(favoriteListener, OnFavoritesChanged.class);
	}

	private static final String LOG_TAG = FavoritesArchive.class.getSimpleName();

	private static FavoritesArchive sGlobalInstance;

	/**
	 * The first call builds the instance, which loads the current agreement's favorites and only
	 * then starts receiving agreement-change and logout events.
	 */
	public static FavoritesArchive getInstance() {
		if (sGlobalInstance != null) {
			return sGlobalInstance;
		}

		sGlobalInstance = new FavoritesArchive();
		return sGlobalInstance;
	}

	/**
	 * One file per user and agreement key, e.g.
	 * "dk.daldelia.android.investment.integration.FavoritesArchive_<key>.FAVORITES_FILE_NAME".
	 */
	private static final String FAVORITES_FILE_NAME_FORMAT = FavoritesArchive.class.getName() + "_%s" + ".FAVORITES_FILE_NAME";

	/**
	 * Null before the first load and after logout; swap, add, delete and isFavorite check for null
	 * first.
	 */
	private ArrayList<SecurityModel> mFavoriteSecurities;
	private String mAgreementKey;

	private FavoritesArchive() {
		// The list is still null here, so this only reads the key and loads the file, without
		// saving.
		agreementChanged();
		GenericListener.registerListener(this, OnAgreementChangedListener.class);
		GenericListener.registerListener(this, OnLogoutListener.class);
	}

	@Override
	public void agreementChanged() {
		// The old list must be saved before mAgreementKey is replaced, or it would be written into
		// the new agreement's file.
		if (this.mFavoriteSecurities != null) {
			saveFavoritesToDiscAsync(mAgreementKey, this.mFavoriteSecurities);
		}

		mAgreementKey = InvestmentConfigurationProvider.getInvestmentConfiguration().getUserAndAgreementIdentifier();
		this.mFavoriteSecurities = this.loadFavorites();
	}

	@Override
	public void loggedOut(SessionHandler sessionHandler) {
		// The key is kept; the list stays null until the next agreement change loads it again.
		if (this.mFavoriteSecurities != null) {
			saveFavoritesToDiscAsync(mAgreementKey, this.mFavoriteSecurities);
			this.mFavoriteSecurities = null;
		}
	}

	private ArrayList<SecurityModel> loadFavorites() {
		ArrayList<SecurityModel> favorites = null;
		// A missing or unreadable file, or any other failure, is logged and yields an empty list.
		try {
			FileInputStream fis = MobilebankApplication.getMobilbankApplication().openFileInput(getFilename(mAgreementKey));
			SecurityModel[] favoritesArray = ObjectMapperUtils.getObjectMapper().readValue(fis, SecurityModel[].class);
			favorites = new ArrayList<SecurityModel>(Arrays.asList(favoritesArray));
		} catch (Exception e) {
			Log.w(LOG_TAG, "error getting favorites", e);
		}

		if (favorites == null) {
			return new ArrayList<SecurityModel>();
		}
		return favorites;
	}

	public ArrayList<SecurityModel> getFavorites() {
		return this.mFavoriteSecurities;
	}

	/**
	 * Changes only the in-memory order, with no save and no notification; the order reaches disc
	 * with the next add, delete, agreement change or logout. Positions outside the list make
	 * Collections.swap throw.
	 */
	public void swapElements(int sourcePosition, int targetPosition) {
		Log.d(LOG_TAG, String.format("swapElements sourcePosition: %s, targetPosition: %s", sourcePosition, targetPosition));
		if (this.mFavoriteSecurities == null) {
			return;
		}

		Collections.swap(this.mFavoriteSecurities, sourcePosition, targetPosition);
	}

	public void addFavorite(SecurityModel favorite) {
		if (this.mFavoriteSecurities == null) {
			return;
		}

		// Duplicates are found through SecurityModel.equals; new favorites go to index 0, so the
		// list runs newest first.
		if (!this.mFavoriteSecurities.contains(favorite)) {
			this.mFavoriteSecurities.add(0, favorite);
			saveFavoritesToDiscAsync(mAgreementKey, this.mFavoriteSecurities);

			GenericListener.notify(new Visitor<OnFavoritesChanged>() {

				@Override
				public void visit(OnFavoritesChanged listener) {
					listener.onFavoriteChanged();
				}

			}, OnFavoritesChanged.class);
		}
	}

	public void deleteFavorite(String securityId) {
		if (this.mFavoriteSecurities == null) {
			return;
		}

		SecurityModel foundModel = null;
		for (SecurityModel model : mFavoriteSecurities) {
			if (model.getId().equals(securityId)) {
				foundModel = model;
				break;
			}
		}

		// If no id matches, null is passed on, so a list without null entries is left unchanged,
		// yet it is still saved and listeners are still notified.
		deleteFavorite(foundModel);
	}

	public void deleteFavorite(SecurityModel security) {
		if (this.mFavoriteSecurities == null) {
			return;
		}

		this.mFavoriteSecurities.remove(security);
		saveFavoritesToDiscAsync(mAgreementKey, this.mFavoriteSecurities);

		GenericListener.notify(new Visitor<OnFavoritesChanged>() {

			@Override
			public void visit(OnFavoritesChanged listener) {
				listener.onFavoriteChanged();
			}

		}, OnFavoritesChanged.class);
	}

	public boolean isFavorite(String securityId) {
		if (this.mFavoriteSecurities == null) {
			return false;
		}

		// Matches on the id string rather than on SecurityModel.equals; a null or empty id is
		// never a favorite.
		return (!TextUtils.isEmpty(securityId) && this.mFavoriteSecurities.size() > 0 && equalsIdInList(securityId, this.mFavoriteSecurities));
	}

	private static boolean equalsIdInList(String securityId, List<SecurityModel> securities) {
		for (SecurityModel security : securities) {
			if (security.getId().equals(securityId)) {
				return true;
			}
		}

		return false;
	}

	private static String getFilename(String pAgreementKey) {
		return String.format(FAVORITES_FILE_NAME_FORMAT, pAgreementKey);
	}

	/**
	 * Persists the favorites to disc.
	 * Note: This does not put focus on performance or multithreading, as the expected favorites list will be very short.
	 */
	private synchronized static void saveFavoritesToDisc(String fileName, List<SecurityModel> data) throws Exception {
		// MODE_PRIVATE replaces any existing file, so each save writes the full list; being static
		// synchronized, only one save runs at a time.
		FileOutputStream fos = MobilebankApplication.getMobilbankApplication().openFileOutput(fileName, MobilebankApplication.MODE_PRIVATE);
		ObjectMapperUtils.getObjectMapper().writeValue(fos, data);
		fos.flush();
		fos.close();
	}

	/**
	 * fileName receives an agreement key that becomes a file name only inside the task; write
	 * errors are logged and never reach the caller.
	 */
	private static void saveFavoritesToDiscAsync(final String fileName, final List<SecurityModel> data) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					saveFavoritesToDisc(getFilename(fileName), data);
				} catch (Exception e) {
					Log.e(LOG_TAG, "error saving favorites", e);
				} finally {
					return null;
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
