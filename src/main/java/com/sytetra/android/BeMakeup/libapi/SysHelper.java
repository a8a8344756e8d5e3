/*
 * Holds app-wide static state and the platform helpers that use it. init records the activity,
 * package name, cache paths, versionName and screen size. Every helper except createFolders goes
 * through that activity, so init must run first. Photos are saved, found, deleted and shared as
 * MediaStore rows in galleryBucket under DCIM, and getPhotoUri maps a name or an absolute path to
 * a content uri. Failures are caught and printed, so callers see false, null or nothing instead of
 * an exception.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.OutputStream;

public class SysHelper {
    public static String TAG = "SysHelper";

    /**
     * Null until init. Helpers that use it earlier fail inside their try blocks and return false
     * or do nothing.
     */
    public static Activity activity;
    public static String packageName;
    public static String versionName = "";

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static String storagePath;   // app storage, ends with "/"
    public static String folderPath;    // working folder, no trailing "/"

    // saved photos: MediaStore bucket listed by GalleryPhotos
    public static Uri galleryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static String galleryBucket = "BeautyMakeup";
    public static String facebookUrl = "https://www.facebook.com/appmaker.example";

    public static void init(Activity act, String packageName_, String cacheDir) {
        Log.d(TAG, "# SysHelper::init ..." + cacheDir);
        activity = act;
        packageName = packageName_;
        storagePath = cacheDir;
        // storagePath keeps cacheDir exactly as passed, so createFolders relies on it ending in
        // "/". folderPath drops one trailing slash, so "/data/cache/" becomes "/data/cache".
        folderPath = cacheDir.endsWith("/") ? cacheDir.substring(0, cacheDir.length() - 1) : cacheDir;
        try {
            // One try covers both lookups. If the package lookup throws, versionName stays "" and
            // the screen size stays 0.
            versionName = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;

            DisplayMetrics metrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates storagePath + name for each entry, making any missing parents. Folders that already
     * exist are left as they are.
     */
    public static void createFolders(String[] names) {
        for (int i = 0; i < names.length; i++) {
            new File(storagePath + names[i]).mkdirs();
        }
    }

    /**
     * Hands any uri, web or market, to whatever app handles ACTION_VIEW. With no handler, the
     * exception is printed and nothing opens.
     */
    public static void openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Market links go through the same view intent as web pages.
     */
    public static void openMarketStore(String marketUrl) {
        openBrowser(marketUrl);
    }

    public static void showFacebookLike() {
        openBrowser(facebookUrl);
    }

    /**
     * NameNotFoundException is the normal not-installed answer. Any other failure also reports
     * false after printing the error.
     */
    public static boolean isAppInstalled(String pkg) {
        try {
            activity.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * True only when there is an active network and it is connected. Null network info, as in the
     * offline test, gives false.
     */
    public static boolean hasInternet() {
        try {
            ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // save into the gallery bucket as <name>; PNG when the name ends with .png, else JPEG
    public static boolean saveImageGallery(Bitmap bmp, String name, int highRes, int type) {
        try {
            ContentResolver resolver = activity.getContentResolver();
            boolean png = name.toLowerCase().endsWith(".png");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
            // Android 10 and later place the file through RELATIVE_PATH, for example
            // DCIM/BeautyMakeup. Older versions need the folder made by hand and the absolute file
            // path put in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + galleryBucket);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), galleryBucket);
                dir.mkdirs();
                values.put(MediaStore.Images.Media.DATA, new File(dir, name).getPath());
            }
            // The bitmap is written through a stream on the newly inserted row. Any exception from
            // the insert through the compress lands in the catch and gives false.
            Uri uri = resolver.insert(galleryUri, values);
            OutputStream out = resolver.openOutputStream(uri);
            boolean ok = bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, highRes == 1 ? 100 : 90, out);
            out.close();
            return ok;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // delete a saved photo, by its uri or else by its name in the gallery bucket
    public static boolean deleteImageGallery(String name, Uri uri) {
        try {
            // Without a uri, the photo is found by its name in the bucket. delete reports the
            // number of rows removed, so 0 means nothing matched and the result is false.
            if (uri == null)
                uri = getPhotoUri(name);
            return uri != null && activity.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // content uri of a photo given by its name in the gallery bucket or by its full path (in DCIM/BeautyMakeup, shared by the FileProvider)
    private static Uri getPhotoUri(String photo) {
        // A leading slash means an absolute file path, shared through FileProvider under
        // packageName + ".fileprovider". That authority has to match the provider the app
        // declares.
        if (photo.startsWith("/"))
            return FileProvider.getUriForFile(activity, packageName + ".fileprovider", new File(photo));
        Uri uri = null;
        // Otherwise the query matches bucket and display name, such as "look.jpg" in BeautyMakeup.
        // The first row's _ID is appended to galleryUri, and no matching row leaves null.
        Cursor cursor = activity.getContentResolver().query(galleryUri, new String[] {MediaStore.Images.Media._ID},
                "bucket_display_name = ? AND _display_name = ?", new String[] {galleryBucket, photo}, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                uri = ContentUris.withAppendedId(galleryUri, cursor.getLong(0));
            cursor.close();
        }
        return uri;
    }

    public static void shareToInstagram(Activity act, String photo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, getPhotoUri(photo));
            // Lets the receiving app read the content uri without a storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // setPackage restricts the send to Instagram. When Instagram is not installed,
            // startActivity throws and the catch opens Instagram's market page.
            intent.setPackage("com.instagram.android");
            act.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            openMarketStore("market://details?id=com.instagram.android");
        }
    }

    public static void sharePhotoChooser(Activity act, String photo) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, getPhotoUri(photo));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick any app that accepts an image send.
            act.startActivity(Intent.createChooser(intent, "Share photo"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
