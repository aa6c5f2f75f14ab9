package dk.daldelia.android.findus;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.findus.model.FindUsEntityInterface;
import dk.daldelia.android.findus.service.FindUsAbstractService;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * This class contains functionality needed in different classes in the module.
 */
public class FindUsHelper {

	/**
	 * Get the user's last known best location, the more recent of the GPS and network fixes.
	 * @param locationManager The LocationManager
	 * @return the user's best and more recent location fix, 
	 * which may be null if no last known location is available 
	 */
	public static Location getLastBestLocation(LocationManager locationManager) {
		// Either provider may have no last fix and return null; a missing fix then counts as time
		// 0.
		Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		long GPSLocationTime = 0;
		if (null != locationGPS) { GPSLocationTime = locationGPS.getTime(); }

		long NetLocationTime = 0;

		if (null != locationNetwork) {
			NetLocationTime = locationNetwork.getTime(); 
		}

		// GPS wins only if it is strictly newer. On a tie the network fix is kept, and if both are
		// missing null is returned. Example: GPS at 1000 and network at 900 gives GPS.
		if (0 < GPSLocationTime - NetLocationTime) {
			locationNetwork = locationGPS;
		}
		return locationNetwork;
	}


	/**
	 * Calculating the distance from me to specified branch
	 * @param currentLatitude from me
	 * @param currentLongitude from me
	 * @param latitude destination
	 * @param longitude destination
	 * @return the distance in km with one decimal
	 */
	public static BigDecimal calculateDistanceFromMeTo(double currentLatitude, double currentLongitude, double latitude, double longitude) {

		// Starts at 0.0, scale 1, which is returned when the current position is unknown.
		BigDecimal distance = new BigDecimal(0.0).setScale(1);


		// if the current position is 0,0 no calculation is made and the distance stays 0
		if (!(currentLatitude == 0.0 && currentLongitude == 0.0)) {
			// Calculate distance from user's current position to branch in kilometer
			Location startPoint = new Location("LOCA");
			startPoint.setLatitude(currentLatitude);
			startPoint.setLongitude(currentLongitude);

			Location endPoint = new Location("LOCB");
			endPoint.setLatitude(latitude);
			endPoint.setLongitude(longitude);

			// distanceTo returns metres as a float.
			double distanceInMeters = startPoint.distanceTo(endPoint);
			distance = new BigDecimal(distanceInMeters);
			// Division by 1000 always ends, so divide without a rounding mode cannot throw here.
			// Example: 12345.67 m becomes 12.34567 and then 12.3 km.
			distance = distance.divide(new BigDecimal(1000)).setScale(1, BigDecimal.ROUND_HALF_UP);
		}

		return distance;
	}

	/**
	 * Saves atm list and branch list to disc
	 * 
	 * @param context The application's context
	 * @param findUsDataHolder The data to save
	 * @param filename The file to write to
	 * @return true if the data was saved
	 */
	public static boolean saveListToDisc(Context context, FindUsDataHolder findUsDataHolder, String filename) {
		boolean success = false;
		try {
			// MODE_PRIVATE replaces any earlier file of that name. Any exception is logged and
			// reported as false.
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			ObjectMapperUtils.getObjectMapper().writeValue(fos, findUsDataHolder);
			fos.flush();
			fos.close();
			success = true;
		} catch (Exception e) {
			Log.e(FindUsHelper.class.getSimpleName(), "Error saving in FindUsHelper", e);
		}
		return success;
	}

	/**
	 * Read ATM and branch list from disc
	 * @param context The application's context
	 * @param filename The file to read from
	 * @return the data read from disc. If the file doesn't exist or an error occured, a holder with the error set
	 */
	public static FindUsDataHolder loadFromDisc(Context context, String filename) {
		// On any read failure this empty holder is returned with error set and both lists null.
		// Callers must check error() before using the lists.
		FindUsDataHolder findUsDataHolder = new FindUsDataHolder();
		try {
			findUsDataHolder = ObjectMapperUtils.getObjectMapper().readValue(context.openFileInput(filename), FindUsDataHolder.class);
		} catch (FileNotFoundException e) {
			Log.i(FindUsHelper.class.getSimpleName(), "File not found in FindUsHelper", e);
			findUsDataHolder.setError(FindUsAbstractService.ErrorEnum.ERROR);
		} catch (Exception e) {
			findUsDataHolder.setError(FindUsAbstractService.ErrorEnum.ERROR);
			Log.w(FindUsHelper.class.getSimpleName(), "Warning getting atms and branches from FindUsHelper", e);
		}
		return findUsDataHolder;
	}


	/**
	 * Returns the entry with the smallest distance, or null for a null or empty list. On equal
	 * distances the earlier entry is kept. Every getDistance() must be non-null.
	 */
	public static FindUsEntityInterface findClosestMarker(ArrayList<? extends FindUsEntityInterface> list) {
		if (list == null || list.size() == 0) // branche array list needs to be more than 0
		return null;

		FindUsEntityInterface currentClosest = list.get(0);
		FindUsEntityInterface newMarker = null;

		for (int i=1; i<list.size(); i++) {
			newMarker = list.get(i);

			if (newMarker.getDistance().compareTo(currentClosest.getDistance()) < 0) {
				currentClosest = newMarker; 
			}
		}
		return currentClosest;
	}

	/**
	 * Gets a fixed location for a country, used when the user's location is not available.
	 * @return Location for the configured country
	 */
	public static Location getLocationForCountry() {
		// Without a configuration the empty code matches no case, and the returned location stays
		// at 0,0. calculateDistanceFromMeTo treats 0,0 as unknown and gives distance 0.
		String countryCode = "";
		if (MobilebankApplication.getAppConfiguration() == null) {
			// No configuration, the country code stays empty
		} else {
			countryCode = MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode();
		}
		Location location = new Location("NOGPS");
		switch (countryCode) {
		case "DK":
			location.setLatitude(56.38463);
			location.setLongitude(11.190294);
			break;
		case "SE":
			location.setLatitude(63.123268);
			location.setLongitude(17.343256);
			break;
		case "FO":
			location.setLatitude(61.940647);
			location.setLongitude(-6.88575);
			break;
		case "NO":
			location.setLatitude(61.452044);
			location.setLongitude(9.355628);
			break;

		default:
			break;
		}
		return location;
	}

	/**
	 * Gets the zoom level based on country
	 * @return zoom level
	 */
	public static float getZoomLevelForCountry() {

		String countryCode = "";
		if (MobilebankApplication.getAppConfiguration() == null) {
			// No configuration, the country code stays empty
		} else {
			countryCode = MobilebankApplication.getAppConfiguration().getCountry().getIsoCountryCode();
		}
		// An unknown or missing country code returns zoom 0.
		float zoom = 0.0f;
		switch (countryCode) {
		case "DK":
			zoom = 5.5f;
			break;
		case "SE":
			zoom = 3.5f;
			break;
		case "FO":
			zoom = 6f;
			break;
		case "NO":
			zoom = 4f;
			break;
		default:
			break;
		}
		return zoom;
	}

}
