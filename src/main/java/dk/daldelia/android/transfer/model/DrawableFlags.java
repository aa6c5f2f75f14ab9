package dk.daldelia.android.transfer.model;

import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.transfer.R;

import java.util.HashMap;

/**
 * Static lookup from country code to flag drawable. Unknown codes get the transparent background,
 * so callers always receive a usable drawable id.
 */
public class DrawableFlags {
	/**
	 * Map containing flag drawable resource IDs, with country codes as keys.
	 */
	private final static HashMap<String, Integer> mapFlags = new HashMap<String, Integer>();
	/**
	 * Holds only a few countries. A code that has a colour flag in mapFlags but no entry here
	 * still gets the transparent background.
	 */
	private final static HashMap<String, Integer> mapFlagsGray = new HashMap<String, Integer>();
	static {
		// Keys are upper-case codes and HashMap lookups are case-sensitive, so "dk" would not
		// match "DK".
		mapFlags.put("FO", R.drawable.flag_faroe_islands);
		mapFlags.put("DK", R.drawable.flag_denmark);
		mapFlags.put("DE", R.drawable.flag_germany);
		mapFlags.put("AU", R.drawable.flag_australia);
		mapFlags.put("BG", R.drawable.flag_bulgaria);
		mapFlags.put("BR", R.drawable.flag_brasil);
		mapFlags.put("CA", R.drawable.flag_canada);
		mapFlags.put("CH", R.drawable.flag_switzerland);
		mapFlags.put("CN", R.drawable.flag_china);
		mapFlags.put("CZ", R.drawable.flag_czech_republic);

		mapFlags.put("CZ", R.drawable.flag_czech_republic);
		mapFlags.put("EU", R.drawable.flag_eu);
		mapFlags.put("GB", R.drawable.flag_united_kingdom);
		mapFlags.put("HK", R.drawable.flag_hong_kong);
		mapFlags.put("HR", R.drawable.flag_croatia);
		mapFlags.put("HU", R.drawable.flag_hungary);
		mapFlags.put("ID", R.drawable.flag_indonesia);
		mapFlags.put("JP", R.drawable.flag_japan);
		mapFlags.put("LU", R.drawable.flag_luxembourg);
		mapFlags.put("FR", R.drawable.flag_france);

		mapFlags.put("MT", R.drawable.flag_malta);
		mapFlags.put("SK", R.drawable.flag_slovakia);
		mapFlags.put("SI", R.drawable.flag_slovenia);
		mapFlags.put("PT", R.drawable.flag_portugal);
		mapFlags.put("NL", R.drawable.flag_netherlands);
		mapFlags.put("IT", R.drawable.flag_italy);
		mapFlags.put("IE", R.drawable.flag_ireland);
		mapFlags.put("GR", R.drawable.flag_greece);
		mapFlags.put("FI", R.drawable.flag_finland);
		mapFlags.put("ES", R.drawable.flag_spain);

		mapFlags.put("EE", R.drawable.flag_estonia);
		mapFlags.put("CY", R.drawable.flag_cyprus);
		mapFlags.put("BE", R.drawable.flag_belgium);
		mapFlags.put("AT", R.drawable.flag_austria);

		// World
		mapFlags.put("ZA", R.drawable.flag_south_africa);
		mapFlags.put("US", R.drawable.flag_usa);
		mapFlags.put("TR", R.drawable.flag_turkey);
		mapFlags.put("TH", R.drawable.flag_thailand);
		mapFlags.put("SG", R.drawable.flag_singapore);
		mapFlags.put("SE", R.drawable.flag_sweden);
		mapFlags.put("RU", R.drawable.flag_russia);
		mapFlags.put("RO", R.drawable.flag_romania);
		mapFlags.put("PL", R.drawable.flag_poland);
		mapFlags.put("PH", R.drawable.flag_philippines);

		mapFlags.put("NZ", R.drawable.flag_new_zealand);
		mapFlags.put("NO", R.drawable.flag_norway);
		mapFlags.put("MY", R.drawable.flag_malaysia);
		mapFlags.put("MX", R.drawable.flag_mexico);
		mapFlags.put("LV", R.drawable.flag_latvia);
		mapFlags.put("LT", R.drawable.flag_lithuania);
		mapFlags.put("KR", R.drawable.flag_korea);
		mapFlags.put("EG", R.drawable.flag_egypt);
		mapFlags.put("SA", R.drawable.flag_saudi_arabia);
		mapFlags.put("IN", R.drawable.flag_india);
		mapFlags.put("IL", R.drawable.flag_israel);
		mapFlags.put("QA", R.drawable.flag_qatar);
		mapFlags.put("PK", R.drawable.flag_pakistan);
		mapFlags.put("KE", R.drawable.flag_kenya);
		mapFlags.put("IS", R.drawable.flag_iceland);

		// Grayscale flags
		mapFlagsGray.put("GB", R.drawable.flag_united_kingdom_gray);
		mapFlagsGray.put("DK", R.drawable.flag_denmark_gray);
		mapFlagsGray.put("NO", R.drawable.flag_norway_gray);
		mapFlagsGray.put("SE", R.drawable.flag_sweden_gray);
		mapFlagsGray.put("FO", R.drawable.flag_faroe_islands_gray);
	}

	/**
	 * Returns flag resource ID that corresponds to the specified currency.
	 * 
	 * @param currencyType
	 *            A given CurrencyType.
	 * @return Resource ID that corresponds to the specified currency.
	 */
	public static int getFlagResource(CurrencyType currencyType) {
		// The enum constant name of countryType is the lookup key, so those names must equal the
		// map keys. A null currencyType or countryType throws NullPointerException.
		return getFlagResource(currencyType.countryType.name());
	}

	/**
	 * Returns flag resource ID that corresponds to the specified country code.
	 * 
	 * @param countryCode
	 *            A given country code.
	 * @return Resource ID that corresponds to the specified country code or
	 *         transparent background if resource ID doesn't exist.
	 */
	public static int getFlagResource(String countryCode) {
		// Surrounding whitespace is ignored, so " DK " finds "DK". A null countryCode throws
		// NullPointerException.
		Integer value = mapFlags.get(countryCode.trim());
		if (value != null) {
			return value;
		} else {
			return R.drawable.transparent_background;
		}
	}

	/**
	 * Returns grayscale flag resource ID that corresponds to the specified
	 * country code.
	 * 
	 * @param countryCode
	 *            A given country code.
	 * @return Resource ID that corresponds to the specified country code or
	 *         transparent background if resource ID doesn't exist.
	 */
	public static int getFlagResourceGrayscale(String countryCode) {
		// Same lookup and fallback as getFlagResource, but only against the grayscale subset.
		Integer value = mapFlagsGray.get(countryCode.trim());
		if (value != null) {
			return value;
		} else {
			return R.drawable.transparent_background;
		}
	}
}
