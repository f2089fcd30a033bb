/*
 * Reads the default display's full pixel size through the WindowManager; getRealSize, unlike
 * getSize, does not take off the areas used by system bars.
 */
package com.calvitec.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public final class DisplayUtil {

    /**
     * The display's real size in pixels, system bars included.
     */
    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

}
