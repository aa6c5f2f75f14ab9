/*
 * Describes one widget placed in a dashboard tab: an id, its Type, an argument map, and collapsed
 * and active flags, all read from and written to JSON by Jackson. A missing or empty id is
 * replaced with a random UUID, and missing arguments with an empty map, so neither is null after
 * construction. The cacheable flag is derived from the type and kept out of JSON; the loader uses
 * it to decide which saved widgets to drop. batchCount is a badge count that exists only at
 * runtime and is also excluded from JSON.
 */
package dk.daldelia.android.dashboard.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class DomainWidget implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final Type type;
    /**
     * The same map is returned by getArguments, so callers can change it directly. setArgument
     * accepts only Serializable values.
     */
    private final HashMap<String,Object> arguments;
    private boolean collapsed;
    private boolean active;
    /**
     * Starts at 0 for every widget, including deserialized ones, because it is never read from
     * JSON.
     */
    private int batchCount = 0;

    @JsonIgnore
    private final boolean cacheable;

    @JsonCreator
    public DomainWidget(@JsonProperty("id") String id,
                        @JsonProperty("type") Type type,
                        @JsonProperty("arguments") HashMap<String, Object> args,
                        @JsonProperty("collapsed") boolean collapsed,
                        @JsonProperty("active") boolean active) {
        this.type = type;
        this.arguments = (args == null) ? new HashMap<String, Object>() : args;
        this.collapsed = collapsed;
        this.active = active;
        if (TextUtils.isEmpty(id)) {
            this.id = UUID.randomUUID().toString();
        } else {
            this.id = id;
        }

        // Web link and web view widgets are not kept when saved settings are loaded
        cacheable = (type != Type.EIKA_WEB_LINK && type != Type.CUSTOM_WEBVIEW && type != Type.CUSTOM_WEBVIEW_LAANOGSPAR);
    }


    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getArguments() {
        return arguments;
    }

    public void setArgument(String key, Serializable value) {
        arguments.put(key, value);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public String getId() {
        return id;
    }

    public boolean isCacheable()
    {
        return cacheable;
    }

    /**
     * Creates an expanded, active widget with a generated id and an empty argument map.
     */
    public static DomainWidget createWidget(Type widget) {
        return new DomainWidget(null, widget, null, false, true);
    }

    @JsonIgnore
    public int getBatchCount() {

        return batchCount;
    }

    @JsonIgnore
    public void setBatchCount(int batchCount) {

        this.batchCount = batchCount;
    }

    public enum Type {

        ADVISOR,
        MESSAGE_THREAD,
        BLOCK_CARD("blockCard"),
        FINDUS("findUs"),
        ACCOUNT_LIST,
        ACCOUNT_TRANSACTION,
        SPENDING_OVERVIEW,
        FUTURE_PAYMENTS,
        OUTBOX,
        CONTACT,
        CUSTODIES,
        PAYMENT_AGREEMENTS,
        EINVOICE,
        SNAPCASH,
        PAYMENT,
        VIDEO_MEETING,
        EPAYMENT,
        CURRENCY("currency"),
        NEW_TRANSACTION_LIST,
        ORDERS,
        MARKETS,
        SECURITY_SEARCH,
        SECURITY_TRADE,
        SECURITY_FAV_LIST,
        TOTALKREDIT,
        MESSAGE_SERVICE,
        WALLET,
        EIKA_WEB_LINK,
        EIKA_CAMPAIGN,
        LOAN,
        CREDITCARD,
        CONTACT_US,
        CUSTOM_WEBVIEW_LAANOGSPAR,
        CUSTOM_WEBVIEW,
        NORDIREKTE_CUSTOM;

        /**
         * Holds the configuration name for types that are given one. All other types get the empty
         * string through the no-argument constructor.
         */
        public final String confName;

        private Type() {
            this("");
        }

        private Type(String confName) {
            this.confName = confName;
        }
    }
}
