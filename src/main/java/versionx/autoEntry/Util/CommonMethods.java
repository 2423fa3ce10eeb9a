package versionx.autoEntry.Util;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import versionx.autoEntry.Camera.CameraActivity;
import versionx.autoEntry.Firebase.PersistentDatabase;
import versionx.autoEntry.GetterSetter.ImagePath;
import versionx.autoEntry.GetterSetter.RefTable;
import versionx.autoEntry.OfflineDataBase.FirebaseImagePath;
import versionx.autoEntry.R;

@SuppressWarnings("ALL")
public class CommonMethods {

    //This method formats the given timestamp with the given date pattern.
    public static String getDate(long date, String dateFormat) {
        // This uses the device's default locale and time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return dateFormatter.format(calendar.getTime());
    }

    //This method takes a message as parameter and write the message in /sdcard/HostelTracker/log file

    public static void writeToLogFile(String msg) {
        try {
            File logDirectory = new File(Environment.getExternalStorageDirectory(), "HostelTracker");
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }
            File logFile = new File(logDirectory, "log");
            // Opening in append mode keeps earlier entries. Each call opens and closes the file.
            FileWriter logFWriter = new FileWriter(logFile, true);
            try {
                logFWriter.append("dt: " + Calendar.getInstance().getTime() + "\n" + msg + "\n");
                logFWriter.flush();
            } finally {
                logFWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //This method opens a dialog when ever a user click the image and view the image in full size of screen.

    public static void zoomImage(Context context, String url) {
        final Dialog imgDialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        // The feature has to be requested before setContentView, or the window throws.
        imgDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imgDialog.setContentView(R.layout.image_dialog);
        final ImageView iv = imgDialog.findViewById(R.id.zoomed_img);
        // The load uses the application context, so it is not tied to the lifecycle of the given
        // context. RESULT caches the fitted bitmap, not the source.
        Glide.with(context.getApplicationContext()).load(url).asBitmap().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                iv.setImageBitmap(resource);
            }
        });

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgDialog.dismiss();
            }
        });
        imgDialog.show();

    }

    //This method takes a context as parameter and returns the status if ther is an internet connection going on or not in the mobiles.

    public static boolean isInternetWorking(@NonNull Context ctx) {
        boolean success = false;
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // CONNECTED is the link state of any network. It does not prove that a server
                    // can be reached.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        success = true;
                        break;
                    }
                }

            }
        }
        return success;
    }


    //This method take a context as parameter and returns the versionName of the App;

    public static String getVerisonNumber(Context cntxt) {
        PackageInfo pInfo = null;
        try {
            pInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;
        return version;
    }


    //This method take a context as parameter and returns the toast with the necessary information.
    public static Toast showToast(Context context, String message, int toast_length) {
        // The toast is only built. The caller must call show().
        Toast toast = Toast.makeText(context, message, toast_length);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    //This method take an imagePath as parameter and reduces the size of the image before it is being saved to firebase.

    public static Bitmap decodeSampledBitmapFromFile(String imagePath, int reqWidth, int reqHeight) {
        // The first decode only reads the size. Example: a 4000x3000 file asked for at 800x600
        // gets a height ratio of round(3000/600)=5. The width is then 4000/5=800, which is not
        // over 800, so the sample size stays 5. For 4000x1000 at 800x600, height gives 2 but the
        // width would still be 2000, so the width ratio replaces it: round(4000/800)=5.
        BitmapFactory.Options options = new BitmapFactory.Options(); //to avoid the OutOfMemory exception we are configuring the system.
        options.inSampleSize = 1;
        //If set to true, the decoder will return null (no bitmap), but the out... fields will still be set, allowing the caller to query the bitmap without having to allocate the memory for its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        //use a 2-byte pixel format to save memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        //Here i am just calculating the insamplesize for the image.
        if (imageHeight > reqHeight) {
            options.inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
        }
        int expectedWidth = imageWidth / options.inSampleSize;
        if (expectedWidth > reqWidth) {
            options.inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // This returns null when the file can't be decoded.
        Bitmap finalBitmap = BitmapFactory.decodeFile(imagePath, options);
        return finalBitmap;

    }

    //This method take the bitmap and other parameters to call the rotation method for the image taken from camera.

    public static byte[] getBitmapAsByteArray(Bitmap imageBitmap, String mCurrentPhotoPath, String type, Context activity) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // With no photo path the bitmap is compressed as it is. A failed rotation is logged,
            // and the unrotated bitmap is still compressed.
            if(mCurrentPhotoPath!=null)
            imageBitmap = rotateBitmap(mCurrentPhotoPath, imageBitmap, type, activity);
        } catch (Exception e) {
            writeToLogFile("12 "+e.toString());
        }
        // Quality 80 of 100.
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return byteArray;
    }

    // This method take the bitmap and other parameters to rotate the image taken from the camera and returns the bitmap
    public static Bitmap rotateBitmap(String path, Bitmap imageBitmap, String type, Context context) {
        int rotationAngle = 0;
        try {
            File imgFile = new File(path);
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are mapped. Other orientation values, and an
            // unreadable EXIF block, leave the angle at 0, which gives an unrotated copy.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
        } catch (Exception e) {
            writeToLogFile(e.toString());
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }

    //This method checks whether the gap between the two timestamps is greater than the given limit.

    public static boolean isTimeExceeded(long incomingTime, long currentTime, long currentPackageDt) {
        Date absentDate, presentDate;
        absentDate = new Date(incomingTime);
        presentDate = new Date(currentTime);
        // This is a strict check on incomingTime minus currentTime. Example: 10000 - 4000 = 6000
        // against a limit of 5000 gives true. A gap equal to the limit gives false.
        return absentDate.getTime() - presentDate.getTime() > currentPackageDt;
    }


    //This method marks this device as deleted, clears the login preferences and removes the stored images and the cache.

    public void logout(Context packageContext) {
        SharedPreferences loginSp = packageContext.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        // BizId is read before the preferences are cleared, because the device path depends on it.
        String bizId = loginSp.getString("BizId", "");
        String android_id = Settings.Secure.getString(packageContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        DatabaseReference reference = PersistentDatabase.getDatabase().getReference("device/" + bizId + "/autoEntry" + "/" + android_id);
        // Both writes are queued by the database client before local state is wiped.
        reference.getRef().child("del").setValue(true);
        reference.getRef().child("dt").setValue(Calendar.getInstance().getTimeInMillis());
        SharedPreferences loginSharedPref = packageContext.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = loginSharedPref.edit();
        spEditor.clear();
        spEditor.commit();
        // This is the same folder that createFileFolder writes camera images into.
        File path = new File(Environment.getExternalStorageDirectory() + File.separator + "AutoEntry" + File.separator + "Images");
        if (path.exists())
            this.DeleteRecursive(path);
        deleteCache(packageContext);
    }


    //This method take a file as parameter and delete the file from the stored directory in the mobile
    public static void DeleteRecursive(File fileOrDirectory) {
        // Children go first because a directory can only be deleted once it is empty.
        if (fileOrDirectory.isDirectory())

            for (File child : fileOrDirectory.listFiles())

                DeleteRecursive(child);

        fileOrDirectory.delete();

    }

    //This method is used to delete the cache for the App
    public void deleteCache(Context context) {
        // Any failure while clearing the cache is ignored, so logout still completes.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }


    //Delete the cache dir
    public boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();

            // This stops at the first child that can't be deleted and returns false, leaving the
            // remaining entries in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {

            return dir.delete();

        } else {
            // Null or a path that doesn't exist counts as a failure.
            return false;
        }
    }


    //This method hols the current time from the system.
    public static String getCurrentTime(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        //Formatting the current time from the calendar object.
        String currentTime = df.format(cal.getTime());
        return currentTime;
    }


    //This method decrypts the given text and returns null if that fails.
    public static String decryptData(String encrypt) {
        // Any failure returns null, so callers must check for null before use.
        try {
            return new CryptLib().decryptSimple(encrypt, "CRYPT_KEY_PLACEHOLDER", "CRYPT_IV_PLACEHOLDER");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }

    //This method take a context as a parameter and returns the package name of the app.

    public static String getPackageName(Context cntxt) {
        String packageName = cntxt.getPackageName();
        return packageName;
    }


    //This method take a context as a parameter and delete the last image captured by the camera.

    public static void deleteLastImgCaptured(Context context){
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.Media._ID
        };
        String selection = null;
        String[] selectionArgs = null;
        // Ascending ids put the newest image last.
        String sortOrder = MediaStore.Images.Media._ID;

        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                sortOrder);

        // A null or empty cursor makes a call below throw. That is only logged and nothing is
        // deleted.
        try {
            // Fails early if the data column is missing.
            c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);

            // Move to the last row in the cursor.
            c.moveToLast();

            int idIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            String id = c.getString(idIndex);

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            context.getContentResolver().delete(uri, MediaStore.Images.Media._ID + "=" + id, null);
        } catch (Exception e) {
            Crashlytics.log(e.getMessage());
        } finally {
            if (c != null) c.close();
        }

    }

    //This method take a date as parameter and return the timeInMillis from that date

    public static long getOnlyDate(long tmstmp) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(tmstmp);
        // Example: any time during a day maps to 00:00:00.000 of that day in the device time zone.
        dateCal.set(Calendar.MILLISECOND, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        return dateCal.getTimeInMillis();
    }


    //This method returns the timeinmillis for the yesterday.
    public static long getMeYesterday(){
        // This subtracts 86400000 ms from today's local midnight.
        return getOnlyDate(System.currentTimeMillis()) - 24 * 60 * 60 * 1000;
    }

    //This method return the timeInMillis for the first date of the month.

    public static long getMonth(long tmstmp) {
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(tmstmp);
        // This maps to local midnight on day 1 of the same month.
        dateCal.set(Calendar.DAY_OF_MONTH, 1);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);
        return dateCal.getTimeInMillis();
    }


    //This method is used to returns dates only from the timestamp.
    public static Date getDate(long tmstmp) {
        // This gives the same instant as getOnlyDate, as a Date.
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTimeInMillis(tmstmp);
        dateCal.set(Calendar.HOUR_OF_DAY, 0);
        dateCal.set(Calendar.MINUTE, 0);
        dateCal.set(Calendar.SECOND, 0);
        dateCal.set(Calendar.MILLISECOND, 0);
        return dateCal.getTime();
    }


    //This method used to format the date and time from the timestamp to a date format defined here.
    public static String formatDateTime(Long dateTimeInMillis) {
        // The value must not be null, because unboxing happens here. 0 means no time and gives "".
        if (dateTimeInMillis == 0L)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM @ h:mm aa", Locale.getDefault());
        Date date = new Date(dateTimeInMillis);
        String dateString=sdf.format(date);
        return dateString;
    }

    //This method used to parse the date and time from the timestamp to a date format defined here.
    public static long parseDateTime(String date, String datePattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern, Locale.getDefault());
        Date dateObj = null;
        try {
            dateObj = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // An unparsable text returns 0, the same value the formatters here show as "".
        if (dateObj == null)
            return 0;
        return dateObj.getTime();
    }


    //This method used to format the date  from the timestamp to a date format defined here.
    public static String formatDate(long dateInMillis) {
        if (dateInMillis == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
        Date date = new Date(dateInMillis);
        // Date displayed as dd-MMM-yyyy
        return sdf.format(date);
    }


    public static String formatDay(long dateInMillis) {
        if (dateInMillis == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        Date date = new Date(dateInMillis);
        // Date displayed as EEE, MMM d
        return sdf.format(date);
    }

    public static String formatDayTime(long dateTimeInMillis) {
        if (dateTimeInMillis == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm aa", Locale.getDefault());
        Date date = new Date(dateTimeInMillis);
        // Date displayed as MMM d, h:mm aa
        return sdf.format(date);
    }

    public static String formatTime(long timeInMillis) {
        if (timeInMillis == 0)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.getDefault());
        Date date = new Date(timeInMillis);
        // Date displayed as h:mm aa
        return sdf.format(date);
    }

    //Uploads the first queued image, stores its download URL in the database and then goes on with the next one.
    public static void uploadImages(Context context) {
        SharedPreferences loginSp = context.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        final FirebaseImagePath info = new FirebaseImagePath(context);
        // Nothing is read or removed without a network, so the queue stays as it is.
        if (!isInternetWorking(context))
            return;
        try {
            info.open();
            final ArrayList<ImagePath> data = info.getData();
            info.close();
            // Only the head of the queue is handled per call. Each success calls this method
            // again, so the queue drains one image at a time.
            if (data.size() == 0) {
                return;
            }
            // A row with no local file can never upload. It is dropped from both tables and the
            // next row is tried.
            if (data.get(0).getLocalPath() == null) {
                info.open();
                info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                info.close();
                uploadImages(context);
                return;
            }
            // A row is dropped only when both the path and its absolute form are missing.
            if (!new File(data.get(0).getLocalPath()).exists() && !new File(data.get(0).getLocalPath()).getAbsoluteFile().exists()) {
                info.open();
                info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                info.close();
                uploadImages(context);
                return;
            }

            // The object name is <storagePath>/<key>.jpg, so uploading the same key again
            // overwrites the earlier object.
            final StorageReference imageStorageRef = FirebaseStorage.getInstance().getReference().child(data.get(0).getStoragePath() + "/" + data.get(0).getKey() + ".jpg");
            imageStorageRef.putFile(Uri.fromFile(new File(data.get(0).getLocalPath()))).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {

                @Override
                public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {

                    // Rethrowing fails the chained task, so no download URL is asked for. The
                    // onComplete check then skips, and the row stays queued.
                    if (!task.isSuccessful()) {
                        throw task.getException();
                    }

                    // Continue with the task to get the download URL
                    return imageStorageRef.getDownloadUrl();
                }
            }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    if (task.isSuccessful()) {
                        final String url = task.getResult().toString();
                        info.open();
                        List<RefTable> refList = info.getDataRef(data.get(0).getRowId());
                        info.close();
                        updateRef(refList, url, info, context, data, loginSp);
                    }
                }
            });
        } catch (Exception e) {
            // A malformed row id ends up here through parseLong, and the queue is left untouched.
            Crashlytics.logException(e);
        }

    }

    //Writes the image URL to its database references; if the parent record is gone, the URL is kept under temp/noRefExists.
    private static void updateRef(List<RefTable> refList, String url, final FirebaseImagePath info, final Context context, final ArrayList<ImagePath> data, SharedPreferences loginSp) {
        String databaseRef = "";
        String databaseMonthRef = "";
        final String finalUrl = url;
        // Each ref is either the month ref or the plain ref. If several refs share a kind, the
        // last one in the list wins.
        for (RefTable rf : refList) {
            if (rf.isMonth_ref())
                databaseMonthRef = rf.getDatabase_ref();
            else
                databaseRef = rf.getDatabase_ref();
        }
        // Empty refs are left out, so the update only touches paths that were recorded.
        final HashMap<String, Object> urlMap = new HashMap<>();
        if (!databaseMonthRef.isEmpty())
            urlMap.put(databaseMonthRef, url);
        if (!databaseRef.isEmpty())
            urlMap.put(databaseRef, url);
        // Derives the parent record path from the plain ref. Example: "a/b/val/img/0" is cut at
        // "/img" to "a/b/val", then at "/val" to "a/b". The URL is written only if that record
        // still exists.
        String temp = databaseRef.split("/img")[0];
        if (temp.contains("val"))
            temp = temp.split("/val")[0];
        DatabaseReference refImg = PersistentDatabase.getDatabase().getReference(temp);
        // This keeps the parent path synced in the local cache, so the single read reflects the
        // server and not a stale local copy.
        refImg.keepSynced(true);
        final String finalDatabaseRef = databaseRef;
        final String finalDatabaseMonthRef = databaseMonthRef;
        refImg.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // One multi-path update writes both refs together. On error the queue rows are
                    // kept, so a later run retries this image.
                    PersistentDatabase.getDatabase().getReference().updateChildren(urlMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                info.open();
                                info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                                info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                                // The local file is deleted only when no other queued row still
                                // points at it.
                                if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                    deleteImages(data.get(0).getLocalPath());
                                }
                                info.close();
                                uploadImages(context);
                            }
                        }
                    });
                } else {
                    // The URL is parked under temp/noRefExists/<BizId>/<GroupId> with a push key,
                    // so it can be matched up later.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("url", finalUrl);
                    map.put("dt", System.currentTimeMillis());
                    map.put("ref", finalDatabaseRef);
                    PersistentDatabase.getDatabase().getReference().child("temp")
                            .child("noRefExists").child(loginSp.getString("BizId", "")).child(loginSp.getString("GroupId", "")).push()
                            .updateChildren(map);
                    // With no month ref the queue rows are left in place, so the next run uploads
                    // this image again.
                    if (finalDatabaseMonthRef.isEmpty()) return;
                    PersistentDatabase.getDatabase().getReference().child(finalDatabaseMonthRef).setValue(finalUrl).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            info.open();
                            info.deleteStoragePath(Long.parseLong(data.get(0).getRowId()));
                            info.deleteDatabasePath(Long.parseLong(data.get(0).getRowId()));
                            if (!info.checkPathExists(data.get(0).getLocalPath())) {
                                deleteImages(data.get(0).getLocalPath());
                            }
                            info.close();
                            uploadImages(context);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Crashlytics.logException(e);
                        }
                    });
                }
            }

            // A cancelled read changes nothing, so the image stays queued.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    public static void deleteImages(String path) {
        File delete = new File(path);
        // The delete is attempted only if the file exists under either path form.
        if (delete.exists() || delete.getAbsoluteFile().exists()) {
            delete.delete();
        }
    }

    /**
     * The stream is read in 4096-char chunks as UTF-8. It is not closed here, so the caller still
     * owns it.
     */
    public static String getStringFromInputStream(InputStream stream) throws IOException {
        int n = 0;
        char[] buffer = new char[1024 * 4];
        InputStreamReader reader = new InputStreamReader(stream, "UTF8");
        StringWriter writer = new StringWriter();
        while (-1 != (n = reader.read(buffer))) writer.write(buffer, 0, n);
        return writer.toString();
    }

    public static void scanBarCode(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // Only QR formats are accepted. The result comes back through the activity's
        // onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt("Scan");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }

    public static PopupMenu showCustomImagePopUp(final Context context, final View anchor, final int position, final String destination) {
        PopupMenu myPopupMenu = new PopupMenu(context, anchor);
        MenuInflater menuInflater = myPopupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.photo_menu, myPopupMenu.getMenu());
        Menu menu = myPopupMenu.getMenu();
        // Each item's action view is tagged with the row position, so the click handler can tell
        // which row it belongs to.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setActionView(android.R.layout.test_list_item);
            menuItem.getActionView().setTag(position);
        }
        // A null destination means there is no photo yet, so zoom and remove are hidden.
        if (destination == null) {
            menu.findItem(R.id.action_take_photo).setTitle("Take Photo");
            menu.findItem(R.id.action_zoom_photo).setVisible(false);
            menu.findItem(R.id.action_remove).setVisible(false);
        }else{
            menu.findItem(R.id.action_take_photo).setTitle("Retake Photo");
            menu.findItem(R.id.action_zoom_photo).setVisible(true);
            menu.findItem(R.id.action_remove).setVisible(true);
        }
        return myPopupMenu;
    }

    //This method take a context as parameter and creates a required file(image or video) and redrecets to the camera activity

    public void dispatchTakePictureIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, CameraActivity.class);
        // The context must be an Activity, because of the cast below. The file name is the current
        // time in millis.
        intent.putExtra("path",createFileFolder(new Date().getTime() + ".jpg"));
        intent.putExtra("requestCode",requestCode);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }


    //This method take a filename as parameter creates a folder in sdcard and returns the file path.
    public String createFileFolder(String fileName) {
        File mypath = null;
        mypath = new File(Environment.getExternalStorageDirectory() + File.separator + "AutoEntry" + File.separator + "Images");
        if (!mypath.exists()) {
            mypath.mkdirs();
        }
        File file = new File(mypath, fileName);
        return file.getAbsolutePath();
    }

    //This method takes up to 4 trailing digits of the given text and pads them with zeros to 4 digits.
    //Texts of up to 4 characters that stop the scan are only padded.

    public static String get4digitNum(String responseCodeStr) {
        String digits ="";
        boolean keepOriginal = false;
        // Worked cases. "KA01AB1234" gives "1234" because the scan stops at the letter. "12" gives
        // "0012". "A12" keeps the whole text and gives "0A12". "AB12345" gives "2345" because the
        // scan stops after four characters. An empty text gives "0000".
        for(int num=responseCodeStr.length()-1; num >=0; num--){
            System.out.print(responseCodeStr.charAt(num));
            if (String.valueOf(responseCodeStr.charAt(num)).matches(".*[a-zA-Z]+.*") || digits.length()==4) {
                keepOriginal = responseCodeStr.length() <= 4;
                break;
            }
            digits = responseCodeStr.charAt(num) + digits;
        }
        if (!keepOriginal)
            responseCodeStr=digits;
        while(responseCodeStr.length()<4) responseCodeStr = "0"+responseCodeStr;
        return responseCodeStr;
    }


    //This method is used to cancel the Jobservice that is used in the autoservice app.

    public static void cancelJob(Context context,String billKey){
        FirebaseJobDispatcher dispatcher = FBJDSingleton.getInstance( context );
        dispatcher.cancel(billKey);
    }

    //This method take few parameters to schedule background Alert service(i.e,Job Service); nothing is scheduled when no threshold is set.

    public static void scheduleVerseNotificationService(Context context,String regNo,Long incomingTime,String billKey, long currentTime) {
        // reading the threshold from preferences.
        SharedPreferences loginSp = context.getSharedPreferences("LoginSp_AutoEntry", Context.MODE_PRIVATE);
        int thr = loginSp.getInt("thr",0);
        // A threshold of 0, which is also the default when none is stored, schedules nothing.
        if(thr==0) return;
        FirebaseJobDispatcher dispatcher = FBJDSingleton.getInstance( context );
        Bundle myExtrasBundle = new Bundle();
        myExtrasBundle.putString("hisKey", billKey);
        // Here i am getting the incoming and regNo and then setting the datas for the service to get the value and use it for responsing the activity.
        myExtrasBundle.putLong("inTime",incomingTime);
        myExtrasBundle.putString("regNo",regNo);
        // The tag is the bill key, so cancelJob with the same key removes this job. Example: thr=5
        // runs it 240 to 300 seconds after scheduling. With thr=1 it may run at once.
        Job myJob = dispatcher.newJobBuilder()
                .setService(AlertJobService.class) // the JobService that will be called
                .setTag(billKey)        // uniquely identifies the job
                // Setting the job service window for the alert, from (thr-1)*60 to thr*60 seconds.
                .setTrigger(Trigger.executionWindow((thr-1)*60,thr*60))
                // an existing job with the same tag is not replaced.
                .setReplaceCurrent(false)
                // setting or sending some extraBundle values created above.
                .setExtras(myExtrasBundle)
                .build();
        // Finally i am scheduling the created job.
        dispatcher.mustSchedule(myJob);
    }

    /**
     * Below Lollipop there is no JobScheduler, so this always returns false.
     */
    public static boolean isJobServiceOn( Context context ,int id ) {
        JobScheduler scheduler = null;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        boolean hasBeenScheduled = false ;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            for ( JobInfo jobInfo : scheduler.getAllPendingJobs() ) {
                if ( jobInfo.getId() == id ) {
                    hasBeenScheduled = true ;
                    break;
                }
            }
        }
        return hasBeenScheduled ;
    }
    // parameter Timestamp
    private static String getTimeDifference(Long visitTime) {

        // Example: 90 minutes ago gives "90 min", 30 hours ago gives "Yesterday", and 3 days ago
        // gives "3 Days". A time 90 minutes in the future also gives "90 min", because integer
        // division truncates toward zero and abs drops the sign.
        long diff = System.currentTimeMillis() - visitTime;
        long diffDays = diff / (24 * 60 * 60 * 1000);
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffMin = diff / (60 * 1000);
        Log.v("diffDays", diffDays+"  Total Time");
        int totalTime = 0;
        if(diffDays==0){
            totalTime = (int) (24*diffDays+diffMin);}
        else{
            totalTime = (int) diffDays;}
        if (diffDays== 1){
            return "Yesterday";
        }else if (diffDays != 0){
            return Math.abs(totalTime)+" Days";
        }else{
            return Math.abs(totalTime)+" min";
        }
    }
}
