package com.calvitec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapLoader {

    /**
     * Decodes an image file sampled down by a power of two to about the given size. With fill, both
     * sides stay at least the size asked, so the result can be cropped to it; without, the image
     * is sampled until it fits within the size.
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height, boolean fill) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions into options; no pixels are decoded.
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        if (fill) {
            // Example: a 4000x3000 image asked for 1000x1000 gets 2 with fill (2000x1500), since 4
            // would make the height 750.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        } else {
            // The same image without fill gets 4 (1000x750).
            while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

}
