/*
 * Small helpers shared by the app: whether the default network reaches the internet, a readable
 * byte size, and the app's SharedPreferences (DownloadStore keeps "downloads" there, LatestJob
 * "site").
 */
package com.dorlevio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.Locale;

final class Util {
    static boolean online(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    /** 512 gives "512 B", 1536 gives "1.5 KB", 1572864 gives "1.5 MB". */
    static String size(long b) {
        if (b < 1024) return b + " B";
        double v = b; int u = -1;
        do { v /= 1024; u++; } while (v >= 1024 && u < 3);
        return String.format(Locale.US, "%.1f %sB", v, "KMGT".charAt(u));
    }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }
}
