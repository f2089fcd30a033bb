/*
 * Reads and writes the app's settings and bookkeeping values in the default SharedPreferences. It
 * does this through one process-wide instance that holds only the application context. Each getter
 * reads a key with a fallback default. Each setter writes with apply(), which persists
 * asynchronously while later reads in the same process already see the new value. Some results are
 * derived: day and minute counts from stored millisecond timestamps, a numeric level from the
 * quality string, and a scale factor from that level and the screen's shorter side.
 */
package com.calvitec.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import com.calvitec.util.DisplayUtil;

public class AppPreferences implements SettingsSource {

    /**
     * Created lazily by getInstance. That method is synchronized, so concurrent first calls cannot
     * create two instances.
     */
    private static AppPreferences instance;
    private final Context appContext;

    private AppPreferences(Context context) {
        // Keeps the application context, not the caller's, so the static instance does not keep an
        // activity alive.
        this.appContext = context.getApplicationContext();
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public void setAdType (String type) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("pref_ad_type", type);
        editor.apply();
    }

    public void markFirstStartDone() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("pref_first_start", false);
        editor.apply();
    }

    /**
     * Stores the current time only when no date is stored yet (0). Later calls keep the first date
     * unchanged.
     */
    public void recordInstallDate () {
        long installDate = getInstallDate();
        if (installDate == 0) {
            installDate = System.currentTimeMillis();
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong("pref_install_date", installDate);
            editor.apply();
        }
    }

    public void recordLastAd() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("pref_last_ad", System.currentTimeMillis());
        editor.apply();
    }

    public void setLastVersion(int version) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("pref_last_version", version);
        editor.apply();
    }

    public void setRateDialogShown () {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("pref_rate_dialog_shown", true);
        editor.apply();
    }

    public void clearRateDialogShown() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("pref_rate_dialog_shown", false);
        editor.apply();
    }

    @Override
    public int getPort() {
        // The port is stored as a string, as the settings screen's EditTextPreference writes it,
        // and parsed here. A non-numeric stored value makes parseInt throw NumberFormatException.
        String val = getPrefs().getString("pref_port", "8080");
        return Integer.parseInt(val);
    }

    @Override
    public boolean isAutoStop() {
        return getPrefs().getBoolean("pref_auto_stop", false);
    }

    public String getAdType() {
        return getPrefs().getString("pref_ad_type", "banner");
    }

    public String getAuthPassword() {
        return getPrefs().getString("pref_auth_password", "");
    }

    public String getAuthUsername() {
        return getPrefs().getString("pref_auth_username", "");
    }

    public long getInstallDate() {
        return getPrefs().getLong("pref_install_date", 0);
    }

    /**
     * Returns 0 when no install date is recorded. Integer division truncates, so 47 hours after
     * install gives 1 day.
     */
    public long getDaysSinceInstall() {
        long installDate = getInstallDate();
        if (installDate == 0) {
            return 0;
        }
        return (System.currentTimeMillis() - installDate) / 1000 / 60 / 60 / 24;
    }

    /**
     * With no recorded ad, lastTime is 0 and the result is the number of minutes since the epoch.
     * Division truncates, so 119 seconds gives 1.
     */
    public long getMinutesSinceLastAd() {
        long lastTime = getPrefs().getLong("pref_last_ad", 0);
        return (System.currentTimeMillis() - lastTime) / 1000 / 60;
    }

    public int getLastVersion() {
        // -1 means no version has been stored yet.
        return getPrefs().getInt("pref_last_version", -1);
    }

    public long getLaunchCount() {
        return getPrefs().getLong("pref_launch_count", 0);
    }

    public String getMirroringMode() {
        return getPrefs().getString("pref_mirroring_mode", "auto");
    }

    /**
     * Native quality (level 4) always returns 1.0. For any other level the factor depends only on
     * the shorter screen side and gets smaller on larger screens. For example, a 1080x2340 screen
     * has a shorter side of 1080, which is at least 1024 but below 1200, so the result is 0.5.
     */
    public double getScaleFactor() {
        Point realSize = DisplayUtil.getScreenSize(appContext);
        double scaleFactor = 0.75;

        int qualityLevel = getQualityLevel();
        if (qualityLevel == 4) {
            return 1.0;
        }

        // Using the smaller dimension gives the same result in portrait and landscape.
        int screenSize = Math.min(realSize.x, realSize.y);
        if (screenSize >= 1600) {
            scaleFactor = 0.35;
        } else if (screenSize >= 1440) {
            scaleFactor = 0.40;
        } else if (screenSize >= 1200) {
            scaleFactor = 0.45;
        } else if (screenSize >= 1024) {
            scaleFactor = 0.5;
        } else if (screenSize >= 800) {
            scaleFactor = 0.75;
        } else if (screenSize >= 720) {
            scaleFactor = 0.75;
        } else if (screenSize >= 600) {
            scaleFactor = 0.85;
        } else  {
            scaleFactor = 1;
        }

        return scaleFactor;
    }

    public String getQuality() {
        return getPrefs().getString("pref_quality", "good");
    }

    /**
     * Maps okay, good, high and native to 1, 2, 3 and 4. Any other string gives 0.
     */
    public int getQualityLevel() {
        int level = 0;
        switch(getQuality()) {
            case "native":
                level = 4;
                break;
            case "good":
                level = 2;
                break;
            case "high":
                level = 3;
                break;
            case "okay":
                level = 1;
                break;
            default:
                level = 0;
        }
        return level;
    }

    public boolean isColorEnabled() {
        return getPrefs().getBoolean("pref_color", true);
    }

    /**
     * Adds one to the stored count, starting from 0 when none is stored.
     */
    public void incrementLaunchCount() {
        long count = getLaunchCount();
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong("pref_launch_count", count + 1);
        editor.apply();
    }

    /**
     * "combo" makes both isBannerAd and isInterAd return true.
     */
    public boolean isBannerAd() {
        return getAdType().equals("banner") || getAdType().equals("combo");
    }

    public boolean isInterAd() {
        return getAdType().equals("inter") || getAdType().equals("combo");
    }

    /**
     * True until markFirstStartDone stores false.
     */
    public boolean isFirstStart() {
        return getPrefs().getBoolean("pref_first_start", true);
    }

    public boolean isAuthEnabled() {
        return getPrefs().getBoolean("pref_auth_enabled", false);
    }

    public boolean isMinimizing() {
        return getPrefs().getBoolean("pref_minimizing", false);
    }

    public boolean isMirroringAuto() {
        return getMirroringMode().equals("auto");
    }

    /**
     * Set by setRateDialogShown and reset by clearRateDialogShown.
     */
    public boolean isRateDialogShown() {
        return getPrefs().getBoolean("pref_rate_dialog_shown", false);
    }

    public boolean isShowHiddenFiles() {
        return getPrefs().getBoolean("pref_show_hidden_files", false);
    }

}
