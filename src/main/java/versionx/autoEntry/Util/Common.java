/*
 * Static and instance helpers used across the app: date formatting, font setting, dialogs and
 * toasts, sampled bitmap decoding and EXIF rotation, a connectivity check, image file paths, an
 * uppercase-alphanumeric input filter, logout with cache deletion, and conversion of a bitmap into
 * printer raster bytes. The printer path runs POS_PrintBWPic, then thresholdToBWPix, then
 * eachLinePixToCmd. It scales the image to a width and height that are multiples of 8, makes it
 * grayscale, turns it into one 0/1 byte per pixel, and packs each row into bytes behind an
 * eight-byte header. The static pixelBit tables turn each pixel value into its bit weight within a
 * packed byte.
 */
package versionx.autoEntry.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DatabaseReference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import versionx.autoEntry.Camera.CameraActivity;
import versionx.autoEntry.Firebase.PersistentDatabase;

public class Common {
    private static final int BLACK = 0xff000000;
    private static final int WHITE = 0xFFFFFFFF;

    static String barcode="";
    /**
     * Formats the timestamp as day-month-year with dashes, using the device's default time zone.
     */
    public static String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("dd-MM-yyyy", cal).toString();
        return date;
    }

    public static String formatDateTime(Long time) {

        // Zero means "no time" and gives an empty string.
        if (time == 0)
            return "";

        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM @ h:mm a", Locale.getDefault());

        try {
            return dateTimeFormat.format(new Date(time));
        } catch (Exception e) {
        }

        return "";

    }

    /**
     * The pattern is caller-supplied and is formatted with the default locale. The current time is
     * also printed to standard output.
     */
    public static String getCurrentTime(String format) {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat(format);
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }

    /**
     * Only goes two levels deep, into tab container and then tab children. Each TextView found
     * gets the ScopeOne font, and a new Typeface is loaded from assets for every one of them.
     */
    public static void changeTabFont(ViewGroup tabsContainer, Context context) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ViewGroup tabContainer = (ViewGroup) tabsContainer.getChildAt(i);
            for (int j = 0; j < tabContainer.getChildCount(); j++) {
                View tabChild = tabContainer.getChildAt(j);
                if (tabChild instanceof TextView) {
                    Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/ScopeOne-Regular.ttf");
                    ((TextView) tabChild).setTypeface(type, Typeface.NORMAL);
                }
            }
        }
    }

    public byte[] POS_PrintBWPic(Bitmap mBitmap, int nWidth, int nMode) {
        byte[] data;
        /*
         * Parameters:
         * mBitmap  :  draw ready Bitmap
         * nWidth   :  printing picture width
         * nMode    :  printing picture processing mode
         */
        int nPrintWidth = ((nWidth + 7) / 8 * 8);
        // Height is scaled in proportion and then rounded up to a multiple of 8. For example, a
        // 200×100 bitmap at nWidth 380 becomes 384 wide, 384*100/200 = 192 high, which is already
        // a multiple of 8.
        int printHeight = nPrintWidth * mBitmap.getHeight() / mBitmap.getWidth();
        printHeight = (printHeight + 7) / 8 * 8;
        Bitmap bitmap=null;
        if (mBitmap.getWidth() != nPrintWidth) {
            bitmap=ImageProcessing.resizeImage(mBitmap, nPrintWidth, printHeight);
        }else bitmap=mBitmap;
        Bitmap grayBitmap = ImageProcessing.toGrayscale(bitmap);
        byte[] bwPixels = thresholdToBWPix(grayBitmap);
        data = eachLinePixToCmd(bwPixels, nPrintWidth, nMode);
        return data;
    }

    /**
     * src must hold one byte per pixel, each 0 or 1, because those values index the pixelBit
     * tables. nWidth must be a multiple of 8. Every pixel row becomes its own block of width/8 + 8
     * bytes. The header's bytes 4–5 give the bytes per line, low byte first, and bytes 6–7 give a
     * height of one row.
     */
    public byte[] eachLinePixToCmd(byte[] src, int nWidth, int nMode) {
        int nHeight = src.length / nWidth;
        int nBytesPerLine = nWidth / 8;
        int nlength = nBytesPerLine + 8;
        byte[] data = new byte[nHeight * nlength];
        int k = 0;
        int j=0;
        for (int i = 0; i < nHeight; i++) {
            data[j*nlength + 0] = 0x1D;
            data[j*nlength + 1] = 0x76;
            data[j*nlength + 2] = 0x30;
            // Only the lowest bit of the mode is kept.
            data[j*nlength + 3] = (byte) (nMode & 0x01);
            data[j*nlength + 4] = (byte) (nBytesPerLine % 0x100);
            data[j*nlength + 5] = (byte) (nBytesPerLine / 0x100);
            data[j*nlength + 6] = 1;
            data[j*nlength + 7] = 0;
            for (int m = 0; m < nBytesPerLine; m++) {
                // Packs eight pixels into one byte, most significant bit first, with the eighth
                // pixel added as bit 0 directly. For example, pixels 1,0,0,0,0,0,0,1 give 128 + 1
                // = 129.
                data[j*nlength + m + 8] = (byte) (pixelBit0[src[k]] + pixelBit1[src[k + 1]] +
                pixelBit2[src[k + 2]] + pixelBit3[src[k + 3]] +
                pixelBit4[src[k + 4]] + pixelBit5[src[k + 5]] +
                pixelBit6[src[k + 6]] +
                src[k + 7]);
                k = k + 8;
            }
            j++;
        }
        return data;
    }
    // Threshold the bitmap into one black/white byte per pixel
    private byte[] thresholdToBWPix(Bitmap mBitmap) {
        int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        byte[] data = new byte[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        ImageProcessing.format_K_threshold(pixels, mBitmap.getWidth(), mBitmap.getHeight(), data);
        return data;
    }

    private static int[] pixelBit0={0,128};
    private static int[] pixelBit1={0,64};
    private static int[] pixelBit2={0,32};
    private static int[] pixelBit3={0,16};
    private static int[] pixelBit4={0,8};
    private static int[] pixelBit5={0,4};
    private static int[] pixelBit6={0,2};

    /**
     * Returns the first day of the timestamp's month at 00:00:00.000 in the default time zone. It
     * can therefore serve as a key that is the same for every time in that month.
     */
    public static long getMonth(long timeStamp){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeStamp);
        c.set(Calendar.DATE,1);
        c.set(Calendar.HOUR_OF_DAY,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MILLISECOND,0);
        return  c.getTimeInMillis();
    }

    public static void showAlertDialog(Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Setting Dialog Title
        alertDialogBuilder.setTitle("Alert!");
        // Setting Dialog Message
        alertDialogBuilder.setMessage(message);

        // The Ok handler is empty; the dialog closes only because the button dismisses it.
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Showing Alert Message
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static Bitmap decodeSampledBitmapFromFile(final String imagePath, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        int height = options.outHeight;
        int width = options.outWidth;
        // RGB_565 stores two bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        int inSampleSize = 1;

        // Sample size comes from height first. If the width would still be too large, the value is
        // recomputed from width alone. For example, 4000×1000 with a request of 800×600: the
        // height gives round(1.67) = 2, 4000/2 = 2000 > 800, so 4000/800 = 5.
        if (height > reqHeight) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }

        options.inSampleSize = inSampleSize;

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, options);
    }

    public static boolean isInternetWorking(Context context) {
        boolean success = false;
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
        // True only when an active network exists and it is Wi-Fi or mobile. This reports the
        // connection type, not whether a server can be reached.
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                success = true;
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                success = true;
            }
        }
        return success;
    }

    public String createFileFolder(String imageName) {
        // Makes the ParKing/Images folder on external storage if needed and returns a path inside
        // it. The file itself is not created.
        File folder = new File(Environment.getExternalStorageDirectory() + File.separator
                + "ParKing" + File.separator + "Images");
        if (!folder.exists())
            folder.mkdirs();
        return new File(folder, imageName).getAbsolutePath();
    }

    public void dispatchTakePictureIntent(Context context, int REQUEST_IMAGE_CAPTURE) {
        Intent intent = new Intent(context, CameraActivity.class);
        // Names the image after the current time in milliseconds. The context must be an Activity,
        // because it is cast to one in order to start the camera for a result.
        String imageName = new java.util.Date().getTime() + ".jpg";
        String filePath = createFileFolder(imageName);
        intent.putExtra("path", filePath);
        intent.putExtra("requestCode", REQUEST_IMAGE_CAPTURE);
        ((Activity) context).startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    public static InputFilter getCapsTextNumFilter() {
        // Under the InputFilter contract, returning null keeps the typed text and returning ""
        // rejects it. For example, "ab1" becomes "AB1", "a b" is dropped, and "AB" passes
        // unchanged.
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    // The first lowercase character returns the whole chunk upper-cased, with
                    // spans copied when present, if every character in it is a letter or digit.
                    if (Character.isLowerCase(source.charAt(i))) {
                        char[] v = new char[end - start];
                        TextUtils.getChars(source, start, end, v, 0);
                        for (char ch : v) {
                            if (!Character.isLetterOrDigit(ch)) return "";
                        }
                        String s = new String(v).toUpperCase();

                        if (source instanceof Spanned) {
                            SpannableString sp = new SpannableString(s);
                            TextUtils.copySpansFrom((Spanned) source,
                                    start, end, null, sp, 0);
                            return sp;
                        } else {
                            return s;
                        }
                    }
                    // Only letters and digits are allowed, no spaces.
                    else if (!Character.isLetterOrDigit(source.charAt(i)))
                    {
                        return "";
                    }
                }
                return null;
            }
        };
        return inputFilter;
    }

    public static void deleteImages(String path) {
        File file = new File(path);
        // Missing files are ignored; whether the delete succeeded is not checked.
        if (file.exists() || file.getAbsoluteFile().exists()) {
            file.delete();
        }
    }

    public void logout(Context context){
        SharedPreferences loginSp=context.getSharedPreferences("LoginSp_AutoEntry",Context.MODE_PRIVATE);
        String android_id = Settings.Secure.getString(context.
                getContentResolver(), Settings.Secure.ANDROID_ID);
        // BizId is read before the preferences are cleared below, because clearing them first
        // would build the path with an empty id. The device record is flagged as deleted and
        // stamped with the logout time.
        DatabaseReference databaseReference=PersistentDatabase.getDatabase().getReference("device/"+loginSp.getString("BizId","")+"/autoEntry/"+android_id);
        databaseReference.getRef().child("del").setValue(true);
        databaseReference.getRef().child("dt").setValue(Calendar.getInstance().getTimeInMillis());
        SharedPreferences loginSP=context.getSharedPreferences("LoginSp_AutoEntry",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=loginSP.edit();
        editor.clear();
        editor.apply();
        deleteCache(context);
    }

    public void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
    }

    /**
     * Deletes depth-first, so children go before their directory, and stops with false at the
     * first failure. A null or missing path returns false. The cache directory passed in by
     * deleteCache is removed as well.
     */
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                    return false;
            }
            return dir.delete();
        } else if (dir != null && dir.isFile())
            return dir.delete();
        else
            return false;
    }

    public static double toMilliSeconds(double hour){
        // For example, 1.5 hours gives 5,400,000 ms.
        return hour * 60 * 60 * 1000;
    }

    public static void showToast(Context context,String msg){
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static Bitmap rotateBitmap(String imagePath, Bitmap bitmapImageView, String PicName,Context context) {
        int rotateImage = 0;
        try {
            File file = new File(imagePath);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // Only the three plain rotation tags map to an angle. Mirrored orientations, missing
            // EXIF data or any read error all leave the angle at 0.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (rotation) {

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:

                    rotateImage = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage = 90;

                    break;
                default:
                    rotateImage = 0;
            }
        } catch (Exception e) {
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotateImage);
        // Always returns a new bitmap and leaves the input as it is; with a 90° or 270° rotation,
        // the width and height swap.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapImageView, 0, 0, bitmapImageView.getWidth(), bitmapImageView.getHeight(), matrix, true);

        return rotatedBitmap;

    }
}
