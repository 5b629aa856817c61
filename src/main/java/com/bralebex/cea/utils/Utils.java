package com.bralebex.cea.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: fragment navigation, sizes, images kept as files in the app's
 * files dir (and decoded ones in a memory cache), and running work off or back on the main thread.
 */
public class Utils {

    private static final int TIMEOUT = 30000;

    /**
     * Decoded images keyed by file name and requested size (see cacheKey), using at most an eighth
     * of the heap.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Shows fragment in containerId. Without addToBackStack it becomes the new root: the back
     * stack is cleared first, so Back can't return to screens before it.
     */
    public static void pushFragment(FragmentActivity activity, Fragment fragment, int containerId, boolean addToBackStack) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (!addToBackStack) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Callers push from server callbacks, which may arrive after the activity saved its state.
        transaction.commitAllowingStateLoss();
    }

    public static void popFragment(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * dp converted to whole pixels for the screen's density.
     */
    public static int getPixels(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * The screen's width (x) and height (y) in pixels.
     */
    public static Point getDisplaySize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The manifest's versionName, or "" when it has none.
     */
    public static String getApplicationVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Server text with HTML markup, rendered; null gives an empty text.
     */
    public static Spanned fromHtml(String text) {
        return HtmlCompat.fromHtml(text != null ? text : "", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the point in a maps app (a geo: intent), with label as the pin's name when not empty.
     */
    public static void goToMaps(Activity activity, double latitude, double longitude, String label) {
        String point = latitude + "," + longitude;
        String uri = "geo:" + point + "?q=" + point + (label != null && label.length() > 0 ? "(" + Uri.encode(label) + ")" : "");
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the file fileName of the app's files dir in imageView, decoded to fit width x height
     * (no scaling when either is 0 or less) and kept in the memory cache. Returns false, leaving
     * imageView as it was, when there is no such file or it isn't an image.
     */
    public static boolean loadImage(Context context, String fileName, ImageView imageView, int width, int height) {
        if (fileName == null) {
            return false;
        }
        String key = cacheKey(fileName, width, height);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                return false;
            }
            // Decode at the smallest power-of-two reduction that still covers the size, then fit.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int sampleSize = 1;
            while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) {
                return false;
            }
            bitmap = getScaledBitmap(bitmap, width, height);
            memoryCache.put(key, bitmap);
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }

    /**
     * Downloads url on a background thread and saves it as fileName in the app's files dir. Then,
     * on the main thread, shows it in imageView (if any) fitted to size, and calls callback (if
     * any) with whether it was saved.
     */
    public static void downloadImage(Context context, String url, String fileName, Point size, ImageView imageView, OnDownload callback) {
        final Context appContext = context.getApplicationContext();
        executeInBackgroundThread(() -> {
            boolean saved = false;
            // Written under a temporary name first, so a failed download never leaves a partial
            // file that loadImage would take as present.
            File partFile = new File(appContext.getFilesDir(), fileName + "." + Thread.currentThread().getId() + ".part");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                        IOUtils.copy(in, out);
                    }
                    saved = partFile.renameTo(new File(appContext.getFilesDir(), fileName));
                }
                conn.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            partFile.delete();
            final boolean downloaded = saved;
            executeInMainThread(() -> {
                if (downloaded && imageView != null) {
                    loadImage(appContext, fileName, imageView, size.x, size.y);
                }
                if (callback != null) {
                    callback.onDownload(downloaded);
                }
            });
        });
    }

    /**
     * Forgets the decoded fileName at that size, so the next loadImage reads the file again.
     */
    public static void removeBitmapFromMemoryCache(String fileName, int width, int height) {
        memoryCache.remove(cacheKey(fileName, width, height));
    }

    /**
     * bitmap shrunk, keeping its proportions, to fit in maxWidth x maxHeight. A bitmap that already
     * fits, or a bound of 0 or less, gives bitmap itself.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0 || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Saves bitmap as a JPEG named fileName in the app's files dir; false if it couldn't be written.
     */
    public static boolean bitmapToFile(Context context, Bitmap bitmap, String fileName) {
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The bytes of fileName in the app's files dir as one line of Base64, or "" if it can't be read.
     */
    public static String fileToBase64(Context context, String fileName) {
        try {
            return Base64.encodeToString(FileUtils.readFileToByteArray(new File(context.getFilesDir(), fileName)), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Appends rows 0 to count - 1 of section to indexPaths.
     */
    public static void fillIndexPaths(List<ListViewDataSource.IndexPath> indexPaths, int section, int count) {
        for (int row = 0; row < count; row++) {
            indexPaths.add(new ListViewDataSource.IndexPath(section, row));
        }
    }

    /**
     * The current time in UTC as ISO 8601, e.g. "2024-05-01T17:03:09Z".
     */
    public static String nowISOTimestampString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static void executeInBackgroundThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static void executeInMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String cacheKey(String fileName, int width, int height) {
        return fileName + "@" + width + "x" + height;
    }

    /**
     * Called on the main thread when downloadImage ends; downloaded is false when nothing was saved.
     */
    public interface OnDownload {
        void onDownload(boolean downloaded);
    }
}
