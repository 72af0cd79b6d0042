package com.obdalio.geffchdp.urlhttp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

public class gibfehaf {
    private static final String PREFS = "CardCheck";

    public static String getConfig(Context context, String key, String defValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setConfig(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** A short Toast, shown on the main thread whatever thread calls it. */
    public static void showToast(Context context, String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Hands the new version's URL to the system's DownloadManager. */
    public static void download(Context context, String url) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(new DownloadManager.Request(Uri.parse(url)));
    }
}
