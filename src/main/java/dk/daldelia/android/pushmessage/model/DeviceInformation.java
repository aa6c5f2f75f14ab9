/*
 * Captures the current device model, OS release, app version, app name and language, stores that
 * snapshot as JSON in shared preferences, and later compares a fresh snapshot against the stored
 * one. syncRequired reads what saveToSharedPreferences wrote under the deviceInformation key, so
 * until a save has succeeded it returns true. The constructor reads platform and app configuration
 * directly, so an instance reflects the values at the moment it is built.
 */
package dk.daldelia.android.pushmessage.model;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.io.IOException;

public class DeviceInformation {

    private static final long serialVersionUID = 1L;

    private static final String TAG = DeviceInformation.class.getSimpleName();

    private String model;
    private String osVersion;
    private String appVersion;
    private String appId;
    private String appLanguage;

    /**
     * Needs MobilebankConfiguration and MobilebankApplication to be available when called, since
     * three of the five fields come from them.
     */
    public DeviceInformation(){
        model = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        appVersion = MobilebankConfiguration.getInstance().getVersionName();
        appId = MobilebankConfiguration.getInstance().getName();
        appLanguage = MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage();
    }

    public String getModel() {
        return model;
    }

    public void setModel(String value) {
        model = value;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String value) {
        osVersion = value;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String value) {
        appVersion = value;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String value) {
        appId = value;
    }

    public String getAppLanguage() {
        return appLanguage;
    }

    public void setAppLanguage(String value) {
        appLanguage = value;
    }

    /**
     * If serialization throws, the error is only logged and nothing is written, leaving any
     * earlier snapshot in place.
     */
    public void saveToSharedPreferences(){
        final ObjectMapper om = ObjectMapperUtils.getObjectMapper();
        try {
            final String deviceInformation = om.writeValueAsString(this);
            PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                @Override
                public void edit(SharedPreferences.Editor editor) {
                    editor.putString(PreferenceUtils.PreferenceKeys.deviceInformation.name(), deviceInformation);
                }
            });
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns true when any of the five fields differs from the stored snapshot, for example a
     * changed app language after a locale switch.
     */
    public boolean syncRequired(){
        final ObjectMapper om = ObjectMapperUtils.getObjectMapper();

        String deviceInformation = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.deviceInformation, null);

        // The Kotlin and Joda modules are registered on the mapper obtained above before reading.
        // Any exception, such as a missing stored string, a parse failure or a null field in the
        // saved copy, is caught below and counts as needing a sync.
        try {
            DeviceInformation savedDeviceInformation = om.registerModule(new KotlinModule())
                    .registerModule(new JodaModule())
                    .readValue(deviceInformation, DeviceInformation.class);

            if(!savedDeviceInformation.getModel().equals(this.getModel()) ||
                    !savedDeviceInformation.getOsVersion().equals(this.getOsVersion()) ||
                    !savedDeviceInformation.getAppVersion().equals(this.getAppVersion()) ||
                    !savedDeviceInformation.getAppId().equals(this.getAppId()) ||
                    !savedDeviceInformation.getAppLanguage().equals(this.getAppLanguage())){
                return true;
            }
        } catch (Exception e){
            Log.d(TAG, e.toString());
            return true;
        }

        return false;
    }
}
