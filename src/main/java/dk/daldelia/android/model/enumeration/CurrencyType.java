/*
 * Maps each supported three-letter currency code to one CountryType, which callers read through
 * the public countryType field. Several codes share a country, and a few map to CountryType.NONE.
 * lookUp turns a string into a constant without throwing, so unknown codes become null.
 */
package dk.daldelia.android.model.enumeration;

public enum CurrencyType {

    /**
     * Constant names must match incoming strings exactly, because lookUp resolves them by name;
     * declaration order sets ordinal() and the order of values().
     */
    RSD(CountryType.RS),
    TRL(CountryType.TR),
    BZD(CountryType.BZ),
    YER(CountryType.YE),
    SLL(CountryType.SL),
    ERN(CountryType.ER),
    NGN(CountryType.NG),
    CRC(CountryType.CR),
    TJS(CountryType.TJ),
    LAK(CountryType.LA),
    CLP(CountryType.CL),
    DZD(CountryType.DZ),
    SZL(CountryType.SZ),
    MOP(CountryType.MO),
    MUR(CountryType.MU),
    WST(CountryType.WS),
    LRD(CountryType.LR),
    MMK(CountryType.MM),
    KGS(CountryType.KG),
    PYG(CountryType.PY),
    IDR(CountryType.ID),
    GTQ(CountryType.GT),
    CAD(CountryType.CA),
    AWG(CountryType.AW),
    TTD(CountryType.TT),
    PKR(CountryType.PK),
    UZS(CountryType.UZ),
    /**
     * Currencies used by several countries are tied to a single one here, e.g. XCD to AI and XOF
     * to BJ, so countryType cannot list all users of a currency.
     */
    XCD(CountryType.AI),
    VUV(CountryType.VU),
    XOF(CountryType.BJ),
    /**
     * ROL and RON both map to RO, so going from country back to currency is not unique; the same
     * holds for VE, CL, MX, BO, CO and TR.
     */
    ROL(CountryType.RO),
    RON(CountryType.RO),
    KMF(CountryType.KM),
    VEB(CountryType.VE),
    VEF(CountryType.VE),
    MNT(CountryType.MN),
    ANG(CountryType.AN),
    LBP(CountryType.LB),
    KES(CountryType.KE),
    GBP(CountryType.GB),
    BTN(CountryType.BT),
    CLF(CountryType.CL),
    SEK(CountryType.SE),
    KZT(CountryType.KZ),
    ZMK(CountryType.ZM),
    BYR(CountryType.BY),
    DKK(CountryType.DK),
    MXV(CountryType.MX),
    AFN(CountryType.AF),
    CYP(CountryType.CY),
    CDF(CountryType.CD),
    TMT(CountryType.TM),
    AMD(CountryType.AM),
    SCR(CountryType.SC),
    FJD(CountryType.FJ),
    SRD(CountryType.SR),
    SHP(CountryType.SH),
    ALL(CountryType.AL),
    TOP(CountryType.TO),
    GWP(CountryType.GW),
    UGX(CountryType.UG),
    OMR(CountryType.OM),
    DJF(CountryType.DJ),
    BND(CountryType.BN),
    TND(CountryType.TN),
    SBD(CountryType.SB),
    GNF(CountryType.GN),
    BOB(CountryType.BO),
    CVE(CountryType.CV),
    ARS(CountryType.AR),
    GMD(CountryType.GM),
    ZWD(CountryType.ZW),
    MWK(CountryType.MW),
    BDT(CountryType.BD),
    KWD(CountryType.KW),
    /**
     * EUR maps to the EU entry rather than to any member country.
     */
    EUR(CountryType.EU),
    CHF(CountryType.CH),
    ADP(CountryType.AD),
    DOP(CountryType.DO),
    PEN(CountryType.PE),
    KPW(CountryType.KP),
    SVC(CountryType.SV),
    SGD(CountryType.SG),
    TWD(CountryType.TW),
    USD(CountryType.US),
    MAD(CountryType.MA),
    SAR(CountryType.SA),
    AUD(CountryType.AU),
    KYD(CountryType.KY),
    GHS(CountryType.GH),
    KRW(CountryType.KR),
    GIP(CountryType.GI),
    AZN(CountryType.AZ),
    NAD(CountryType.NA),
    CZK(CountryType.CZ),
    JMD(CountryType.JM),
    BSD(CountryType.BS),
    UYU(CountryType.UY),
    MXN(CountryType.MX),
    BWP(CountryType.BW),
    GYD(CountryType.GY),
    LYD(CountryType.LY),
    THB(CountryType.TH),
    EGP(CountryType.EG),
    MKD(CountryType.MK),
    AED(CountryType.AE),
    JOD(CountryType.JO),
    JPY(CountryType.JP),
    ZAR(CountryType.ZA),
    HRK(CountryType.HR),
    RWF(CountryType.RW),
    CUP(CountryType.CU),
    BBD(CountryType.BB),
    PGK(CountryType.PG),
    LKR(CountryType.LK),
    PLN(CountryType.PL),
    IQD(CountryType.IQ),
    MDL(CountryType.MD),
    MYR(CountryType.MY),
    CNY(CountryType.CN),
    SDG(CountryType.SD),
    SSP(CountryType.SS),
    LVL(CountryType.LV),
    INR(CountryType.IN),
    FKP(CountryType.FK),
    /**
     * MGA has no country and uses NONE; the separate MGF constant is the one mapped to MG.
     */
    MGA(CountryType.NONE),
    NIO(CountryType.NI),
    PHP(CountryType.PH),
    HNL(CountryType.HN),
    HKD(CountryType.HK),
    NZD(CountryType.NZ),
    BRL(CountryType.BR),
    MTL(CountryType.MT),
    SOS(CountryType.SO),
    EEK(CountryType.EE),
    NOK(CountryType.NO),
    GEL(CountryType.GE),
    ISK(CountryType.IS),
    ILS(CountryType.IL),
    LSL(CountryType.LS),
    HUF(CountryType.HU),
    UAH(CountryType.UA),
    RUB(CountryType.RU),
    BMD(CountryType.BM),
    IRR(CountryType.IR),
    BGN(CountryType.BG),
    MVR(CountryType.MV),
    QAR(CountryType.QA),
    VND(CountryType.VN),
    MRO(CountryType.MR),
    BOV(CountryType.BO),
    NPR(CountryType.NP),
    COP(CountryType.CO),
    COU(CountryType.CO),
    TZS(CountryType.TZ),
    /**
     * MZN likewise maps to NONE, so code reading countryType must handle that value.
     */
    MZN(CountryType.NONE),
    BIF(CountryType.BI),
    MGF(CountryType.MG),
    SYP(CountryType.SY),
    KHR(CountryType.KH),
    AOA(CountryType.AO),
    BHD(CountryType.BH),
    HTG(CountryType.HT),
    XAF(CountryType.CF),
    STD(CountryType.ST),
    PAB(CountryType.PA),
    BAM(CountryType.BA),
    LTL(CountryType.LT),
    ETB(CountryType.ET),
    XPF(CountryType.PF),
    TRY(CountryType.TR);

    /**
     * Each constant fixes its country once at class load, and the final field keeps it from
     * changing.
     */
    private CurrencyType(CountryType country) {
        this.countryType = country;
    }

    public final CountryType countryType;

    /**
     * Lookup is case-sensitive: valueOf throws IllegalArgumentException for an unknown name such
     * as "dkk" and NullPointerException for null, and both are caught, giving null.
     */
    public static CurrencyType lookUp(String currency) {
        try {
            return CurrencyType.valueOf(currency);
        } catch (Exception e) {
            return null;
        }
    }
}
