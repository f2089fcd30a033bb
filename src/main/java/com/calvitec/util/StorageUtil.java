package com.calvitec.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class StorageUtil {

    /**
     * The roots of the external storage volumes: the primary one first, then any removable card,
     * found from the app's own folder on each volume.
     */
    public static String[] getExternalStoragePaths(Context context) {
        List<String> paths = new ArrayList<String>();
        // The primary volume always comes first.
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());

        File[] appDirs = context.getExternalFilesDirs(null);
        // Index 0 is the app folder on the primary volume, which the first entry already covers.
        for (int i = 1; i < appDirs.length; i++) {
            // An entry is null when its volume is not mounted.
            if (appDirs[i] != null) {
                String path = appDirs[i].getAbsolutePath();
                // A path such as /storage/card/Android/data/... gives /storage/card.
                int index = path.indexOf("/Android/data/");
                if (index > 0) {
                    paths.add(path.substring(0, index));
                }
            }
        }
        return paths.toArray(new String[0]);
    }

}
