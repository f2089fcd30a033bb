package com.calvitec.util;

/**
 * The purchase state. This code holds no purchase flow, so the app is unpaid: nothing in the app
 * sets it, and only a test's own call may.
 */
public final class AppInfo {

    /**
     * This is static, so a test's setPremium lasts for the rest of the process.
     */
    private static boolean premium = false;

    public static boolean isPremium() {
        return premium;
    }

    public static boolean isUnlocked() {
        // Always false, whatever premium holds.
        return false;
    }

    /**
     * For tests only.
     */
    public static void setPremium(boolean value) {
        premium = value;
    }

}
