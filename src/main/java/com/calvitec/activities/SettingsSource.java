/*
 * Exposes the port and auto-stop settings and is implemented by AppPreferences.
 */
package com.calvitec.activities;

public interface SettingsSource {
    int getPort();
    boolean isAutoStop();
}
