/*
 * Internal settings screen for picking the API environment and, when any are configured, an Eika
 * environment and failover flag, and for saving the hreg text under the appIdOverwrite preference.
 * Each list click writes the choice to shared preferences, updates the matching field and replaces
 * that list's adapter so the radio buttons redraw. The failover switch is saved on every toggle.
 * The done button can delete the Firebase instance id, then saves the hreg text and calls
 * logoutAndRestart. Both adapters read their rows from MobilebankConfiguration on every call.
 */
package dk.daldelia.android.configuration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import com.google.firebase.iid.FirebaseInstanceId;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.EnvironmentDialogFragment;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.R;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.model.login.ServiceConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Used internally for shake and bake
 */
public class ShakeAndBakeActivity extends AbstractTaskActivity {

    /**
     * Builds an explicit intent for this activity, carrying no extras.
     */
    public static Intent getLauncherIntent(final Context context) {
        return new Intent(context, ShakeAndBakeActivity.class);
    }

    public static final int SHAKEANDBAKE = 1337;
    private static final String TAG = ShakeAndBakeActivity.class.getSimpleName();
    /**
     * Holds first the protocol and host of the selected API service's root URL, then whichever
     * entry was last clicked; rows equal to it are checked.
     */
    String currentEnvironment;
    /**
     * Holds the saved Eika selection, "" when none was stored, so no row is checked unless an
     * entry equals it.
     */
    String currentEikaEnvironment = "";
    String[] eikaEnvironments;
    /**
     * Name of the selected API service, shown as the initial hreg text.
     */
    String currentHreg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ApiServiceEnvironment currentMBEnvironment = MobilebankConfiguration.getInstance().getSelectedApiService();
        // A malformed root URL ends setup here, so the lists, the switch and the done button get
        // no adapters or listeners.
        try {
            final URL currentURL = new URL(currentMBEnvironment.rootUrl);
            currentEnvironment = currentURL.getProtocol() + "://" + currentURL.getHost();
        } catch (MalformedURLException e) {
            Log.w(TAG, "error parsing current environment URL", e);
            return;
        }
        // Only the service name is kept here; the URL is reduced to protocol and host above so it
        // can match list entries.
        currentHreg = currentMBEnvironment.name;
        final ListView environmentListView = (ListView) findViewById(R.id.shakeAndBake_environments);
        environmentListView.setAdapter(new EnvironmentAdapter(currentEnvironment));
        environmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The clicked entry is handed to preferences and stored in the field, then the
                // adapter is replaced, because each adapter keeps its own copy of the selection
                // and would go on checking the old row.
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(final SharedPreferences.Editor edit) {
                        edit.putString(PreferenceUtils.PreferenceKeys.environment.name(), (String) environmentListView.getAdapter().getItem(position));
                    }
                });
                ShakeAndBakeActivity.this.setCurrentEnvironment((String) environmentListView.getAdapter().getItem(position));
                environmentListView.setAdapter(new EnvironmentAdapter(ShakeAndBakeActivity.this.currentEnvironment));
            }
        });
        environmentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Opens EnvironmentDialogFragment for the pressed entry; returning true consumes
                // the long press, so no click also fires.
                final EnvironmentDialogFragment environmentDialogFragment = EnvironmentDialogFragment.newInstance((String) environmentListView.getAdapter().getItem(i));
                environmentDialogFragment.show(getSupportFragmentManager(), TAG_ENVIRONMENT_DIALOGFRAGMENT);
                return true;
            }
        });

        final ListView eikaEnvironmentListView = (ListView) findViewById(R.id.shakeAndBake_environments_eika);
        currentEikaEnvironment = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.eikaEngineEnvironment, "");
        eikaEnvironments = MobilebankConfiguration.getInstance().getEikaEnvironments();
        // With no Eika environments the header, the list and the failover switch are hidden, and
        // none of them gets a listener.
        if (eikaEnvironments.length < 1) {
            // remove eika environment section
            findViewById(R.id.eika_environment_header).setVisibility(View.GONE);
            findViewById(R.id.failover).setVisibility(View.GONE);
            eikaEnvironmentListView.setVisibility(View.GONE);
        } else { // configure eika environment
            eikaEnvironmentListView.setAdapter(new EikaEnvironmentAdapter(currentEikaEnvironment));
            eikaEnvironmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(final SharedPreferences.Editor edit) {
                            // The field is set inside the editor callback and the adapter built
                            // below reads it, so the new row is checked only if that callback has
                            // run by then.
                            setCurrentEikaEnvironment((String) eikaEnvironmentListView.getAdapter().getItem(position));
                            edit.putString(PreferenceUtils.PreferenceKeys.eikaEngineEnvironment.name(), (String) eikaEnvironmentListView.getAdapter().getItem(position));
                        }
                    });
                    eikaEnvironmentListView.setAdapter(new EikaEnvironmentAdapter(ShakeAndBakeActivity.this.currentEikaEnvironment));
                }
            });

            final Switch failoverSwitch = (Switch) findViewById(R.id.failover);
            // Starts from the saved failover flag, false if it was never stored.
            failoverSwitch.setChecked(PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.eikaEngineFailover, false));

            failoverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(final SharedPreferences.Editor edit) {
                            edit.putBoolean(PreferenceUtils.PreferenceKeys.eikaEngineFailover.name(), isChecked);
                        }
                    });
                }
            });
        }

        // The text shown starts as the service name and is saved as typed, even when empty.
        final EditText hregEditText = (EditText) findViewById(R.id.shakeAndBake_hreg);
        hregEditText.setText(currentHreg);

        ((Button) findViewById(R.id.button_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // delete instance id
                final CheckBox deleteFbIdCheckbox = (CheckBox) findViewById(R.id.deleteInstanceId);
                // Null-checked so a layout without the checkbox just skips the deletion.
                if (deleteFbIdCheckbox != null && deleteFbIdCheckbox.isChecked()) {
                    deleteInstanceId();
                }

                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(final SharedPreferences.Editor edit) {
                        Log.d(TAG, "Saving new Hreg: " + hregEditText.getText().toString());
                        edit.putString(PreferenceUtils.PreferenceKeys.appIdOverwrite.name(), hregEditText.getText().toString());
                    }
                });
                logoutAndRestart();
            }
        });
    }

    private void deleteInstanceId() {
        // deleteInstanceId is a blocking network call, so it runs off the main thread. The toast
        // is posted back to the UI thread, and an IOException is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DefaultToast.showLongToast("Firebase Instance Id deleted");
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void setCurrentEnvironment(final String selectedEnvironment) {
        this.currentEnvironment = selectedEnvironment;
    }

    private void setCurrentEikaEnvironment(final String eikaEnvironment) {
        this.currentEikaEnvironment = eikaEnvironment;

    }

    @Override
    protected int getTitleId() {
        return R.string.shake_and_bake_title_android;
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.shake_and_bake_activity;
    }

    /**
     * Reports this screen as not secure and, in the next override, every service configuration as
     * available, whatever is passed.
     */
    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return true;
    }

    /**
     * Lists MobilebankConfiguration's environments, reading the array afresh for each call; a null
     * array gives zero rows. The selection is fixed at construction, which is why clicks replace
     * the adapter.
     */
    private class EnvironmentAdapter extends BaseAdapter {
        String currentEnvironment;

        public EnvironmentAdapter(String currentEnvironment) {
            this.currentEnvironment = currentEnvironment;
        }

        @Override
        public int getCount() {
            return MobilebankConfiguration.getInstance().getEnvironments() != null ? MobilebankConfiguration.getInstance().getEnvironments().length : 0;
        }

        @Override
        public String getItem(int position) {
            return MobilebankConfiguration.getInstance().getEnvironments()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses a recycled row view when one is given, inflating only when there is none.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.shake_and_bake_environment_item, parent, false);
            }
            final String item = getItem(position);
            ViewHolder.getTextView(view, R.id.primary).setText(item);
            final RadioButton radioButton = (RadioButton) ViewHolder.get(view, R.id.selected);
            // The checked row is found by plain string equality with the adapter's stored
            // environment.
            radioButton.setChecked(currentEnvironment.equals(item));
            return view;
        }
    }

    /**
     * Follows the EnvironmentAdapter pattern over the Eika environment array, with its own fixed
     * copy of the Eika selection.
     */
    private class EikaEnvironmentAdapter extends BaseAdapter {
        String currentEikaEnvironment;

        public EikaEnvironmentAdapter(String currentEikaEnvironment) {
            this.currentEikaEnvironment = currentEikaEnvironment;
        }

        @Override
        public int getCount() {
            return MobilebankConfiguration.getInstance().getEikaEnvironments() != null ? MobilebankConfiguration.getInstance().getEikaEnvironments().length : 0;
        }

        @Override
        public String getItem(int position) {
            return MobilebankConfiguration.getInstance().getEikaEnvironments()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.shake_and_bake_environment_item, parent, false);
            }
            final String item = getItem(position);
            ViewHolder.getTextView(view, R.id.primary).setText(item);
            final RadioButton radioButton = (RadioButton) ViewHolder.get(view, R.id.selected);
            // A stored value that matches no entry leaves every radio button unchecked.
            radioButton.setChecked(currentEikaEnvironment.equals(item));
            return view;
        }
    }

    /**
     * Fragment-manager tag for the environment dialog shown on long press.
     */
    private static final String TAG_ENVIRONMENT_DIALOGFRAGMENT = ShakeAndBakeActivity.class.getSimpleName() + "TAG_ENVIRONMENT_DIALOGFRAGMENT";
}
