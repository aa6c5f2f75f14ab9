/*
 * Maps two-letter country keys to flag drawable resources, using a full-colour table and a smaller
 * grayscale table. Both lookups trim the key and fall back to a transparent drawable when no entry
 * exists, so callers always get a resource id back. The CurrencyType overload routes through the
 * name of the currency's country enum constant, so that name must match a key exactly.
 */
package dk.daldelia.android.currency;

import dk.daldelia.android.model.enumeration.CurrencyType;

import java.util.HashMap;

public class DrawableFlags {

	/**
	 * Keys are case-sensitive uppercase strings, so "dk" finds nothing even after trimming. The
	 * static initializer fills the map once, and it is only read afterwards.
	 */
	private static final HashMap<String, Integer> mapFlags = new HashMap<String, Integer>();
	static {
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
	}

	/**
	 * Covers only five keys; a key present in the colour table, such as DE, still resolves to the
	 * transparent drawable here.
	 */
	private static final HashMap<String, Integer> mapFlagsGray = new HashMap<String, Integer>();
	static {
		mapFlagsGray.put("GB", R.drawable.flag_united_kingdom_gray);
		mapFlagsGray.put("DK", R.drawable.flag_denmark_gray);
		mapFlagsGray.put("NO", R.drawable.flag_norway_gray);
		mapFlagsGray.put("SE", R.drawable.flag_sweden_gray);
		mapFlagsGray.put("FO", R.drawable.flag_faroe_islands_gray);
	}

	/**
	 * Trims surrounding spaces, so " DK " finds the Denmark flag, while "XX" yields the
	 * transparent background. A null argument throws NullPointerException from trim.
	 */
	public static int getFlagResource(String alpha2) {
		final Integer resource = mapFlags.get(alpha2.trim());
		return resource != null ? resource.intValue() : R.drawable.transparent_background;
	}

	/**
	 * The key is the currency's country, not its currency code; that country constant's name must
	 * be one of the keys above for a flag to appear.
	 */
	public static int getFlagResource(CurrencyType currencyType) {
		return getFlagResource(currencyType.countryType.name());
	}

	/**
	 * Same trimming and fallback as getFlagResource, but against the grayscale table.
	 */
	public static int getFlagResourceGrayscale(String alpha2) {
		final Integer resource = mapFlagsGray.get(alpha2.trim());
		return resource != null ? resource.intValue() : R.drawable.transparent_background;
	}

}
