/*
 * Runs downloads as a foreground service. Commands arrive through send and onStartCommand, which
 * change item status under the DownloadStore lock, save, then call pump. pump starts at most three
 * worker threads, each running run, which retries download until it succeeds, fails for good or is
 * stopped. Each finished worker calls pump again, so queued items start one after another. A
 * network callback moves items between NETWORK and QUEUED, and the service stops itself once
 * nothing is running or waiting for a connection.
 */
package com.dorlevio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class DownloadService extends Service {
    /**
     * Intent extra keys shared by send, control and onStartCommand.
     */
    static final String ACTION = "action", ID = "id", URL_EXTRA = "url", NAME = "name";
    /**
     * Summary notification id; per-item notifications use item.id.hashCode() instead.
     */
    private static final int NOTE_ID = 7;
    private static final int MAX_PARALLEL = 3;
    /**
     * Ids of items that have a live worker thread, guarded by this service's monitor: pump is
     * synchronized and run removes ids inside synchronized(this). The set stops one item from
     * getting two threads.
     */
    private final Set<String> working = new HashSet<>();
    private ConnectivityManager.NetworkCallback network;

    @Override public void onCreate() {
        super.onCreate();
        network = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                DownloadStore store = DownloadStore.get(DownloadService.this);
                for (DownloadStore.Item item : store.all())
                    if (DownloadRules.autoResume(item.status)) {
                        item.status = DownloadStore.QUEUED;
                        item.error = "";
                    }
                pump();
            }
            @Override public void onLost(Network n) {
                // Returns early while Util.online still reports a connection, so losing one
                // network does not park transfers.
                if (Util.online(DownloadService.this)) return;
                DownloadStore store = DownloadStore.get(DownloadService.this);
                for (DownloadStore.Item item : store.all())
                    if (DownloadStore.RUNNING.equals(item.status) || DownloadStore.QUEUED.equals(item.status))
                        item.status = DownloadStore.NETWORK;
                store.save(true);
                updateNote();
            }
        };
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    }
    @Override public void onDestroy() {
        if (network != null) getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
        super.onDestroy();
    }

    /**
     * Null arguments are left out of the intent. On API 26+ the service must call startForeground
     * soon after startForegroundService, which onStartCommand does first.
     */
    static void send(Context c, String action, String id, String url, String name) {
        Intent i = new Intent(c, DownloadService.class).putExtra(ACTION, action);
        if (id != null) i.putExtra(ID, id);
        if (url != null) i.putExtra(URL_EXTRA, url);
        if (name != null) i.putExtra(NAME, name);
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i); else c.startService(i);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before anything else so the foreground requirement from send is met even for
        // unknown actions.
        goForeground();
        DownloadStore store = DownloadStore.get(this);
        // A null intent, from a START_STICKY restart, gives "" and a missing extra gives "null";
        // neither matches a case, so the command only saves and pumps.
        String action = intent == null ? "" : String.valueOf(intent.getStringExtra(ACTION));
        DownloadStore.Item item = intent == null ? null : intent.getStringExtra(ID) == null ? null : store.find(intent.getStringExtra(ID));
        // Locks the same monitor as DownloadStore's synchronized methods, so the status change and
        // the save are not interleaved with other store calls.
        synchronized (store) {
            switch (action) {
                case "add":
                    store.add(intent.getStringExtra(URL_EXTRA), intent.getStringExtra(NAME)); break;
                case "pause":
                    // A running worker sees PAUSED at its next buffer and stops; the notification
                    // is posted now so it shows Resume.
                    if (item != null && !DownloadStore.DONE.equals(item.status)) { item.status = DownloadStore.PAUSED; postItem(item); } break;
                case "resume":
                    // QUEUED lets the pump call below start the item again; it resumes from the
                    // bytes already on disk.
                    if (item != null && !DownloadStore.DONE.equals(item.status)) { item.status = DownloadStore.QUEUED; item.error = ""; } break;
                case "cancel": case "delete":
                    // Setting PAUSED first makes a live worker stop writing; remove then deletes
                    // the file, and the item's notification is cancelled by its hashCode id.
                    if (item != null) { item.status = DownloadStore.PAUSED; store.remove(item.id); getSystemService(NotificationManager.class).cancel(item.id.hashCode()); } break;
            }
            store.save(true);
        }
        pump();
        return START_STICKY;
    }

    /**
     * Walks a snapshot of the items and starts threads only for QUEUED items without a worker, up
     * to MAX_PARALLEL. For example, five queued items and no workers start three threads and leave
     * two queued for later pump calls. While offline, queued items are parked as NETWORK instead.
     */
    private synchronized void pump() {
        DownloadStore store = DownloadStore.get(this);
        for (DownloadStore.Item item : store.all()) {
            if (working.size() >= MAX_PARALLEL) break;
            if (!DownloadStore.QUEUED.equals(item.status) || working.contains(item.id)) continue;
            if (!Util.online(this)) { item.status = DownloadStore.NETWORK; postItem(item); continue; }
            working.add(item.id); item.status = DownloadStore.RUNNING;
            new Thread(() -> run(item), "dl-" + item.id).start();
        }
        // Items waiting for a connection keep the service alive so the network callback can resume
        // them.
        boolean waiting = store.all().stream().anyMatch(i -> DownloadStore.NETWORK.equals(i.status));
        if (working.isEmpty() && !waiting) { stopForeground(true); stopSelf(); } else updateNote();
    }

    /**
     * Retries with a linear backoff of retries × 3 s. Six sleeps add up to 63 s, and the seventh
     * failure marks the item FAILED. The loop stops early when the status was changed elsewhere
     * (pause, cancel or NETWORK) or the device went offline.
     */
    private void run(DownloadStore.Item item) {
        DownloadStore store = DownloadStore.get(this);
        int retries = 0;
        while (DownloadStore.RUNNING.equals(item.status)) {
            try {
                download(item, store);
                break;
            } catch (Exception ex) {
                if (!DownloadStore.RUNNING.equals(item.status)) break;
                if (!Util.online(this)) { item.status = DownloadStore.NETWORK; break; }
                retries++;
                if (retries > 6) { item.status = DownloadStore.FAILED; item.error = Util.online(this) ? "Download stopped. Tap Resume to continue." : "No internet. Tap Resume when you're back online."; break; }
                try { Thread.sleep(retries * 3000L); } catch (InterruptedException ignored) {}
            }
        }
        // Runs on every exit path: clears speed, posts the final notification unless the item was
        // cancelled or deleted (checked under the store lock that cancel holds), saves, frees the
        // slot under the same lock pump uses, then pumps to start the next item.
        item.speed = 0; synchronized (store) { if (store.find(item.id) != null) postItem(item); } store.save(true);
        synchronized (this) { working.remove(item.id); }
        pump();
    }

    /**
     * Resumes from the local file's length with a Range header. A 416 counts as complete only when
     * the known total is already on disk. Status codes other than 200/206, text or JSON bodies,
     * and a 206 whose Content-Range does not start at the requested offset are all thrown to run
     * for retry.
     */
    private void download(DownloadStore.Item item, DownloadStore store) throws Exception {
        File out = new File(item.path);
        long existing = out.exists() ? out.length() : 0;
        HttpURLConnection c = (HttpURLConnection) new URL(item.url).openConnection();
        c.setConnectTimeout(20000); c.setReadTimeout(45000);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) DorleVioApp");
        String cookie = CookieManager.getInstance().getCookie(item.url);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (existing > 0) c.setRequestProperty("Range", "bytes=" + existing + "-");
        int code = c.getResponseCode();
        if (code == 416 && item.total > 0 && existing >= item.total) {
            item.status = DownloadStore.DONE;
            c.disconnect();
            return;
        }
        if (code != 200 && code != 206) { c.disconnect(); throw new Exception("HTTP " + code); }
        String type = c.getContentType();
        if (type != null && (type.contains("text/") || type.contains("json"))) { c.disconnect(); throw new Exception("Not a movie file"); }
        String contentRange = c.getHeaderField("Content-Range");
        if (code == 206 && (contentRange == null || !contentRange.startsWith("bytes " + existing + "-"))) {
            c.disconnect(); throw new Exception("Invalid resume range"); }
        // A 200 response, or a 206 to a request made without Range, restarts from zero and
        // truncates the file, because the stream opens with append=false.
        boolean append = code == 206 && existing > 0;
        if (!append) existing = 0;
        long len = c.getContentLengthLong();
        // Example: existing=1000 and Content-Range "bytes 1000-4999/5000" give total=5000 and
        // done=1000. Without a usable range, total is the Content-Length plus existing.
        if (contentRange != null && contentRange.contains("/")) try { item.total = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim()); } catch (Exception ignored) {}
        else if (len > 0) item.total = len + existing;
        item.done = existing;
        byte[] buffer = new byte[128 * 1024];
        long lastPing = System.currentTimeMillis();
        long lastDone = existing;
        try (InputStream in = c.getInputStream(); FileOutputStream os = new FileOutputStream(out, append)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Any status other than RUNNING stops the transfer without touching status,
                // leaving the value the caller set.
                if (!DownloadStore.RUNNING.equals(item.status)) return;
                os.write(buffer, 0, read); item.done += read;
                long now = System.currentTimeMillis();
                if (now - lastPing >= 1000) {
                    // Bytes per second since the last update: 3,000,000 bytes in 1500 ms gives
                    // 2,000,000. save(false) is throttled by the store, so this does not write to
                    // storage every second.
                    item.speed = (item.done - lastDone) * 1000 / (now - lastPing);
                    lastDone = item.done; lastPing = now; store.save(false); updateNote();
                }
            }
        } finally { c.disconnect(); }
        // A short body with a known total becomes an exception, so run retries and the next
        // attempt resumes from the file length.
        if (item.total > 0 && item.done < item.total) throw new Exception("Connection ended early");
        // For downloads with an unknown length, this records the real size.
        item.status = DownloadStore.DONE; item.total = item.done;
    }

    /**
     * Creating the existing "downloads" channel again is a no-op, so every call may do it. Tapping
     * any notification opens DownloadsActivity.
     */
    private Notification.Builder builder() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, "downloads");
        } else b = new Notification.Builder(this);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, DownloadsActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return b.setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true);
    }
    private void goForeground() {
        Notification n = builder().setContentTitle("Movie max").setContentText("Preparing downloads…").build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTE_ID, n);
    }
    private PendingIntent control(DownloadStore.Item item, String action) {
        Intent i = new Intent(this, DownloadService.class).putExtra(ACTION, action).putExtra(ID, item.id);
        // The request code differs for each item and action, so Pause, Resume and Cancel intents
        // for different items do not overwrite one another under FLAG_UPDATE_CURRENT.
        return PendingIntent.getService(this, (item.id + action).hashCode(), i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private void postItem(DownloadStore.Item item) {
        // QUEUED counts as running here, so queued items show Pause and an ongoing notification.
        boolean done = DownloadStore.DONE.equals(item.status), running = DownloadStore.RUNNING.equals(item.status) || DownloadStore.QUEUED.equals(item.status);
        // Percent of total, e.g. 250 of 1000 bytes gives 25; 0 when the total is unknown, and then
        // the bar is indeterminate while running.
        int p = item.total > 0 ? (int) (item.done * 100 / item.total) : 0;
        String detail = (done ? "Downloaded" : DownloadStore.NETWORK.equals(item.status) ? "Waiting for internet · auto-resume" : running ? "Downloading · " + Util.size(item.speed) + "/s" : "Paused") + " · " + Util.size(item.done) + " / " + Util.size(item.total);
        Notification.Builder b = builder().setOngoing(running).setContentTitle(item.name).setContentText(detail)
                .setStyle(new Notification.BigTextStyle().bigText(detail))
                .setColor(getColor(R.color.accent));
        if (!done) {
            b.setProgress(100, p, item.total <= 0 && running)
                    .addAction(new Notification.Action.Builder(null, running ? "Pause" : "Resume", control(item, running ? "pause" : "resume")).build())
                    .addAction(new Notification.Action.Builder(null, "Cancel", control(item, "cancel")).build());
        } else {
            // A finished item gets Watch and Export actions and is dismissed when tapped.
            Intent play = new Intent(this, PlayerActivity.class).putExtra("path", item.path);
            Intent export = new Intent(this, DownloadsActivity.class).putExtra("export", item.id);
            b.addAction(new Notification.Action.Builder(null, "Watch", PendingIntent.getActivity(this, (item.id+"watch").hashCode(), play, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
             .addAction(new Notification.Action.Builder(null, "Export", PendingIntent.getActivity(this, (item.id+"export").hashCode(), export, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build())
             .setAutoCancel(true);
        }
        getSystemService(NotificationManager.class).notify(item.id.hashCode(), b.build());
    }
    private void updateNote() {
        DownloadStore store = DownloadStore.get(this);
        // Refreshes the notification for each RUNNING or NETWORK item, under the store lock so a
        // cancel cannot slip in between, then the summary; active() also counts QUEUED items.
        synchronized (store) { for (DownloadStore.Item it : store.all()) if (DownloadStore.RUNNING.equals(it.status)||DownloadStore.NETWORK.equals(it.status)) postItem(it); }
        getSystemService(NotificationManager.class).notify(NOTE_ID, builder().setContentTitle("Movie max downloads")
                .setContentText(Util.online(this) ? store.active() + " active transfers" : "Waiting for internet · resumes automatically").build());
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
