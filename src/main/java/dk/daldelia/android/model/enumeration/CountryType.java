package dk.daldelia.android.model.enumeration;

/**
 * ISO 3166 country codes of the countries whose currencies CurrencyType knows. The constant name is
 * the key of the country's flag.
 */
public enum CountryType {
    AD, AE, AF, AI, AL, AM, AN, AO, AR, AU, AW, AZ, BA, BB, BD, BG,
    BH, BI, BJ, BM, BN, BO, BR, BS, BT, BW, BY, BZ, CA, CD, CF, CH,
    CL, CN, CO, CR, CU, CV, CY, CZ, DJ, DK, DO, DZ, EE, EG, ER, ET,
    EU, FJ, FK, GB, GE, GH, GI, GM, GN, GT, GW, GY, HK, HN, HR, HT,
    HU, ID, IL, IN, IQ, IR, IS, JM, JO, JP, KE, KG, KH, KM, KP, KR,
    KW, KY, KZ, LA, LB, LK, LR, LS, LT, LV, LY, MA, MD, MG, MK, MM,
    MN, MO, MR, MT, MU, MV, MW, MX, MY, NA, NG, NI, NO, NONE, NP, NZ,
    OM, PA, PE, PF, PG, PH, PK, PL, PY, QA, RO, RS, RU, RW, SA, SB,
    SC, SD, SE, SG, SH, SL, SO, SR, SS, ST, SV, SY, SZ, TH, TJ, TM,
    TN, TO, TR, TT, TW, TZ, UA, UG, US, UY, UZ, VE, VN, VU, WS, YE,
    ZA, ZM, ZW
}
