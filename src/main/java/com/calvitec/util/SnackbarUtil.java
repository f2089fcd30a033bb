package com.calvitec.util;

import android.view.View;

import com.calvitec.R;
import com.google.android.material.snackbar.Snackbar;

public final class SnackbarUtil {

    /**
     * Shows the message for the given number of seconds, with an OK action that dismisses it.
     */
    public static void showSnackbarWithOk(View view, int messageId, int seconds) {
        // Seconds become milliseconds: 5 gives 5000.
        final Snackbar snackbar = Snackbar.make(view, messageId, seconds * 1000);
        // The snackbar is final so the listener can dismiss it.
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

}
