/*
 * Holds one security as exchanged through the REST model interface. It carries identity fields
 * plus quote fields (delay, value, intraday change), and the quote fields can be refreshed
 * separately. setQuoteData copies only the quote fields from another instance and stamps the load
 * time, which callers compare against the clock to decide whether quotes are stale. Equality and
 * hashing both rest on id alone.
 */
package dk.daldelia.android.investment.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.RestApiModel;

import java.math.BigDecimal;
import java.math.BigInteger;

public class SecurityModel implements RestApiModel {

    /**
     * Milliseconds when quote data was last copied in; it stays 0 until setQuoteData runs, so an
     * instance that was never refreshed reads as older than any caching window measured from the
     * current time.
     */
    private long timeQuoteDataLoaded;
    private String id;
    private String sdcIdentifier;
    private String isin;
    private String countryCode;
    private String name;
    private int delay;
    private SecurityType securityType;
    private String source;
    private Amount value;
    private Change intradayChange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSdcIdentifier() {
        return sdcIdentifier;
    }

    public void setSdcIdentifier(String sdcIdentifier) {
        this.sdcIdentifier = sdcIdentifier;
    }

    public String getIsin() {
        return isin;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityType securityType) {
        this.securityType = securityType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Amount getValue() {
        return value;
    }

    public void setValue(Amount value) {
        this.value = value;
    }

    public Change getIntradayChange() {
        return intradayChange;
    }

    public void setIntradayChange(Change intradayChange) {
        this.intradayChange = intradayChange;
    }

    /**
     * Null input is ignored and leaves the old quotes and timestamp untouched; identity fields
     * such as id and name are never copied.
     */
    @JsonIgnore
    public void setQuoteData(SecurityModel securityModel) {
        if ( securityModel != null) {
            this.delay = securityModel.getDelay();
            this.value = securityModel.getValue();
            this.intradayChange = securityModel.getIntradayChange();
            timeQuoteDataLoaded = System.currentTimeMillis();
        }
    }

    @JsonIgnore
    public long getTimeQuoteDataLoaded() {
        return timeQuoteDataLoaded;
    }

    /**
     * Rebuilds the amount as a decimal: the raw value is read as an unscaled integer and shifted
     * by the scale, e.g. value 12345 with scale 2 gives 123.45. Fails if value is null or its text
     * is not an integer.
     */
    @JsonIgnore
    public double getDoubleValue() {
        BigInteger bi = new BigInteger(String.valueOf(getValue().getValue()));
        return new BigDecimal(bi, getValue().getScale()).doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || !(o instanceof SecurityModel)) return false;

        SecurityModel that = (SecurityModel) o;

        // Two instances with null ids are equal, matching hashCode returning 0 for a null id.
        if (id == null) return that.getId() == null;

        return id.equals(that.getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

}
