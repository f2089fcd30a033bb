/*
 * Shows the settings screen from an XML preference resource and keeps several controls in step
 * with the values read through AppPreferences. On creation it binds to ScreenRecordingService
 * through a ServiceStarter, whose onBound callback stores the service, and onDestroy releases that
 * binding. While resumed, the port preference routes edits to onPreferenceChange. That method
 * validates the new value by key before it is stored and shows a toast on rejection. The fragment
 * also listens for stored changes, so a new port updates the summary, notifies the service if it
 * is bound, and shows a restart warning.
 */
package com.calvitec.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Toast;

import com.calvitec.R;
import com.calvitec.mirroring.ScreenRecordingService;
import com.calvitec.mirroring.ServiceStarter;
import com.calvitec.util.AppInfo;
import com.calvitec.util.SnackbarUtil;

public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private CheckBoxPreference hiddenFilesPreference;
    private CheckBoxPreference minimizePreference;
    private CheckBoxPreference autoStopPreference;
    private EditTextPreference portPreference;
    private ServiceStarter serviceConnector;
    private AppPreferences prefs;
    private ScreenRecordingService recordingService;

    /**
     * recordingService stays null until the connection calls onBound, so any use must check for
     * null, as onSharedPreferenceChanged does.
     */
    private void bindToService() {
        serviceConnector = new ServiceStarter(getActivity()) {
            @Override
            public void onBound(ScreenRecordingService service) {
                recordingService = service;
            }
        };
        serviceConnector.start();
    }

    private void refreshAuthPrefs() {
        prefs.getAuthUsername();
        prefs.getAuthPassword();
        prefs.isAuthEnabled();
    }

    /**
     * Shows the net_restart_warning string through SnackbarUtil over this fragment's view.
     */
    private void showRestartWarning() {
        View view = getView();
        SnackbarUtil.showSnackbarWithOk(view,
                R.string.net_restart_warning,
                5);
    }

    /**
     * The whole string must match: 1 to 15 ASCII letters or digits. "abc1" passes, while "ab c",
     * an empty string, or 16 characters fail and show a toast.
     */
    private boolean isValidCredential(String s) {
        boolean ok = s.matches("[a-zA-Z0-9]{1,15}");
        if (!ok) {
            Toast.makeText(getActivity(),
                    "The username and password may contain only letters and digits",
                    Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    /**
     * Accepts 1025 through 65535, so "80" and "70000" fail. Text such as "80a" makes parseInt
     * throw NumberFormatException, a subclass of IllegalArgumentException, which is caught. Every
     * failure shows a toast and returns false.
     */
    public boolean isValidPort(String portStr) {
        boolean ok = true;
        try {
            int port = Integer.parseInt(portStr);
            if (port < 1025 || port > 65535) {
                ok = false;
            }
        } catch (IllegalArgumentException ex) {
            ok = false;
        }
        if (!ok) {
            Toast.makeText(getActivity(),
                    "The port number must be between 1025 and 65535",
                    Toast.LENGTH_LONG).show();
        }
        return ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before the findPreference calls below.
        addPreferencesFromResource(R.xml.settings);

        prefs = AppPreferences.getInstance(getActivity());

        bindToService();

        // Each key must exist in the XML with the cast type, otherwise the cast or the following
        // call fails.
        hiddenFilesPreference = (CheckBoxPreference) findPreference("pref_show_hidden_files");
        hiddenFilesPreference.setChecked(prefs.isShowHiddenFiles());

        minimizePreference = (CheckBoxPreference) findPreference("pref_minimizing");
        minimizePreference.setChecked(prefs.isMinimizing());

        autoStopPreference = (CheckBoxPreference) findPreference("pref_auto_stop");
        autoStopPreference.setChecked(prefs.isAutoStop());

        portPreference = (EditTextPreference) findPreference("pref_port");
        // Both summary and text come from the stored port, so the edit dialog starts at the
        // current value.
        portPreference.setSummary(String.valueOf(prefs.getPort()));
        portPreference.setText(String.valueOf(prefs.getPort()));
        portPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // put the cursor after the current port number
                int pos = portPreference.getEditText().getText().length();
                portPreference.getEditText().setSelection(pos);
                return true;
            }
        });

        // Without premium or unlocked status, auto-stop is unchecked. A CheckBoxPreference
        // persists that change. With either status, the port and auto-stop controls are enabled.
        if (!(AppInfo.isPremium() || AppInfo.isUnlocked())) {
            autoStopPreference.setChecked(false);
        } else {
            portPreference.setEnabled(true);
            autoStopPreference.setEnabled(true);
        }

        refreshAuthPrefs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        serviceConnector.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so stored changes are handled only while the
        // fragment is resumed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ok = true;
        switch(preference.getKey()) {
            case "pref_port":
                ok = isValidPort(newValue.toString());
                break;
            case "pref_auth_username":
            case "pref_auth_password":
                ok = isValidCredential(newValue.toString());
                break;
        }
        return ok;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the port preference is routed to onPreferenceChange here.
        portPreference.setOnPreferenceChangeListener(this);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "pref_port":
                // Parsing and re-formatting normalises the summary, so text "08080" is shown as
                // 8080.
                int port = Integer.parseInt(portPreference.getText());
                portPreference.setSummary(String.valueOf(port));
                if (recordingService != null) {
                    recordingService.onPortChanged();
                }
                showRestartWarning();
                break;
        }
    }
}
