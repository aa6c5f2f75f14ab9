package dk.daldelia.android.investment.model;

/**
 * How a security is counted: in whole units, or in parts (nominal, priced per 100).
 */
public enum UnitType {
    UNIT,
    PART
}
