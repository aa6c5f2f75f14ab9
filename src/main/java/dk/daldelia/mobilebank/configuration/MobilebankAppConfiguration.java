/*
 * Picks and holds the one bank configuration for the process. initialize reads an app id, taken
 * from a non-empty appIdOverwrite preference or else the name string resource, matches it against
 * fixed id sets in a set order, and builds the matching configuration. getInstance returns that
 * object and throws until initialize has succeeded once, so initialize must run first.
 */
package dk.daldelia.mobilebank.configuration;

import android.content.Context;
import android.text.TextUtils;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.mobilebank.R;

import java.util.HashSet;
import java.util.Set;

public class MobilebankAppConfiguration {

    public static enum CountryCode {DK, NO, SE, FO}

    /**
     * Null until initialize succeeds; after that it is never replaced.
     */
    private static AbstractAppConfiguration instance;
    private static final Set<String> faroeIslandBanks = new HashSet<String>();
    private static final Set<String> laanOgSparBank = new HashSet<String>();
    private static final Set<String> jutlanderBank = new HashSet<String>();
    private static final Set<String> froes = new HashSet<String>();
    private static final Set<String> danishScreenhots = new HashSet<String>();
    private static final Set<String> fo_screenshot = new HashSet<String>();

    static {
        // Filled once at class load; each id sits in exactly one set, so the branch order in
        // initialize alone decides the result.
        faroeIslandBanks.add("6460");
        faroeIslandBanks.add("9181");
        faroeIslandBanks.add("9865");
        faroeIslandBanks.add("9870");
        faroeIslandBanks.add("9934");
        faroeIslandBanks.add("9935");
        laanOgSparBank.add("0400");
        jutlanderBank.add("9217");
        froes.add("9740");
        danishScreenhots.add("0000");
        danishScreenhots.add("screenshot_dk");
        fo_screenshot.add("screenshot_fo");
    }

    /**
     * Once an instance exists, later calls ignore the context and return the cached object.
     */
    public static BankConfiguration initialize(Context context) {
        if (instance == null) {
            String id;
            // A non-empty override wins over the resource, so a stored override of 9217 yields the
            // Jutlander configuration whatever the resource holds.
            if (!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, ""))) {
                id = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.appIdOverwrite, "");
            } else {
                id = context.getResources().getString(R.string.name);
            }
            try {
                // The first matching set wins; an id in no set, such as 1234, falls through to the
                // Danish configuration, as do 0000 and screenshot_dk.
                if (laanOgSparBank.contains(id)) {
                    instance = new LaanOgSparConfiguration(context);
                } else if (jutlanderBank.contains(id)) {
                    instance = new JutlanderConfiguration(context);
                } else if (froes.contains(id)) {
                    instance = new FroesConfiguration(context);
                } else if (faroeIslandBanks.contains(id)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else if (danishScreenhots.contains(id)) {
                    instance = new DanishBaseConfiguration(context);
                } else if (faroeIslandBanks.contains(id)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else if (fo_screenshot.contains(id)) {
                    instance = new FaroeIslandsBaseConfiguration(context);
                } else {
                    instance = new DanishBaseConfiguration(context);
                }
            } catch (Exception e) {
                // A failing constructor is rethrown unchecked with the cause kept; instance stays
                // null, so a later call tries again.
                throw new IllegalStateException("Error initializing bank application", e);
            }
        }
        return instance;
    }

    public static AbstractAppConfiguration getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Configuration has not yet been initialized");
        }
        return instance;
    }
}
