/*
 * Helpers for printing pictures: scale a bitmap with filtering, turn it gray, and threshold pixels
 * into one byte each, 1 meaning ink.
 */
package versionx.autoEntry.Util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Bitmap steps that turn a picture into the printer's black-and-white raster.
 */
public class ImageProcessing {

    public static Bitmap resizeImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Integer luma weights that sum to 1000; pure red (255,0,0) gives 76245/1000 = 76.
            // Color.rgb makes every output pixel opaque.
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        gray.setPixels(pixels, 0, width, 0, 0, width, height);
        return gray;
    }

    /**
     * Writes 1 for each dark pixel (gray level below 128) and 0 for each light one.
     */
    public static void format_K_threshold(int[] pixels, int width, int height, byte[] out) {
        for (int i = 0; i < width * height; i++) {
            // The plain channel average decides, so an average of 127 prints and 128 does not.
            // Both pixels and out must hold at least width*height entries.
            out[i] = (byte) ((Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3 < 128 ? 1 : 0);
        }
    }
}
