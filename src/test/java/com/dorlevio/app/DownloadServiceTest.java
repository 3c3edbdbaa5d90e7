/*
 * Drives DownloadService from end to end against a small HTTP server on a loopback socket, with
 * Robolectric standing in for the network and the notifications. Each test puts random bytes under
 * a path in files, sends intents the way the system would through send or press, and polls with
 * waitFor until an item reaches the expected status. The server records each request with its
 * Range header in requests, so a test can check where a transfer resumed. Setting gate holds each
 * body after its first 64 KB, so a transfer can be caught part way.
 */
package com.dorlevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private DownloadStore store;
    private DownloadService service;
    private ServerSocket server;
    private String base;
    /**
     * Bodies keyed by request path, such as "/a.mp4"; a concurrent map because server threads read
     * it while tests fill it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Each request as "path Range-header". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** When set, each body stops after its first part until a permit is released. */
    private volatile Semaphore gate;

    /**
     * Serves files with Range, closing each connection. The first answer for a "/cut" path stops
     * halfway; a "/html" path answers text/html; a "/shifted" path answers a Range request with a
     * Content-Range from 0.
     */
    @Before public void start() throws Exception {
        store = DownloadStoreTest.fresh(app);
        // Port 0 takes any free port; base is built from the port actually bound.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // accept throws once stop closes the socket, which ends the loop; each connection gets
            // its own thread, so a body held at the gate does not block the next request.
            try { while (true) { Socket s = server.accept(); new Thread(() -> serve(s)).start(); } } catch (IOException closed) {}
        }).start();
        base = "http://127.0.0.1:" + server.getLocalPort();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, the one Util.online looks for, so the
        // service starts out online.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The path is the second word of the request line, "/a.mp4" in "GET /a.mp4 HTTP/1.1";
            // headers are read up to the blank line that ends them.
            String path = in.readLine().split(" ")[1], range = null;
            for (String h; !(h = in.readLine()).isEmpty(); ) if (h.startsWith("Range:")) range = h.substring(6).trim();
            requests.add(path + " " + range);
            byte[] f = files.get(path);
            // Dropping every non-digit turns "bytes=65536-" into 65536, the first byte to send;
            // this suits the open-ended "bytes=N-" form seen in the recorded requests.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // For "/shifted" the Content-Range claims the body starts at 0 while it starts at
            // from. Content-Length is what is left: 300000 bytes from 65536 gives 234464.
            String head = (range == null ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes "
                    + (path.startsWith("/shifted") ? 0 : from) + "-" + (f.length - 1) + "/" + f.length)
                    + "\r\nContent-Type: " + (path.startsWith("/html") ? "text/html" : "video/mp4")
                    + "\r\nContent-Length: " + (f.length - from) + "\r\nConnection: close\r\n\r\n";
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            // The first part is at most 65536 bytes: a 300000-byte file from 0 sends 65536 here
            // and 234464 after the gate, while a 1000-byte file goes out whole here.
            int part = Math.min(64 * 1024, f.length - from);
            out.write(f, from, part);
            out.flush();
            // gate is read once into a local, because the test may set or release it at any
            // moment.
            Semaphore g = gate;
            if (g != null) g.acquireUninterruptibly();
            // The count includes this request, so it is 1 only on the first request for the path;
            // returning then closes the socket with fewer bytes than Content-Length promised.
            if (path.startsWith("/cut") && requests.stream().filter(r -> r.startsWith(path)).count() == 1) return;
            out.write(f, from + part, f.length - from - part);
        } catch (Exception ignored) {}
    }

    /** Stops every worker, so that none outlives its test. */
    @After public void stop() {
        // PAUSED is set so that each worker can see it and end; the 1000 permits free every body
        // still held at the gate.
        for (DownloadStore.Item i : store.all()) i.status = DownloadStore.PAUSED;
        if (gate != null) gate.release(1000);
        // Workers are recognized by the "dl-" prefix of their thread names; the server closes only
        // once none is left.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("dl-")));
        try { server.close(); } catch (IOException ignored) {}
    }

    @Test public void addDownloadsEachUrlOnceAndStops() throws Exception {
        // add returns store.all().get(0), the newest item, so each call must finish before the
        // next; both sizes exceed 64 KB, so each body comes in two parts.
        DownloadStore.Item a = add("/a.mp4", 300_000), b = add("/b.mp4", 200_000);
        waitFor(() -> DownloadStore.DONE.equals(a.status) && DownloadStore.DONE.equals(b.status));
        for (DownloadStore.Item i : new DownloadStore.Item[]{a, b}) {
            assertEquals(DownloadStore.dir(app), new File(i.path).getParentFile());
            assertEquals(files.get(i.url.substring(base.length())).length, i.total);
            assertArrayEquals(files.get(i.url.substring(base.length())), Files.readAllBytes(new File(i.path).toPath()));
        }
        // The service is expected to stop itself once no transfer is left.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        // Adding a's URL again under another name must neither make a new item nor move a, which
        // stays second behind b, the later add.
        send("add", null, a.url, "again.mp4");
        assertEquals(2, store.all().size());
        assertSame(a, store.all().get(1));
    }

    @Test public void aCutTransferResumesFromTheFileLength() throws Exception {
        DownloadStore.Item cut = add("/cut.mp4", 300_000);
        waitFor(() -> DownloadStore.DONE.equals(cut.status));
        // The resume asks from 65536, the length the cut first answer left in the file.
        assertTrue(requests.contains("/cut.mp4 bytes=" + 64 * 1024 + "-"));
        assertArrayEquals(files.get("/cut.mp4"), Files.readAllBytes(new File(cut.path).toPath()));
    }

    @Test public void aWrongRangeOrAPageIsNotWrittenAsTheMovie() throws Exception {
        files.put("/shifted.mp4", random(300_000));
        // store.add alone starts no transfer; the 1000 bytes on disk make the expected resume
        // request "bytes=1000-", which the server answers with a Content-Range from 0.
        DownloadStore.Item shifted = store.add(base + "/shifted.mp4", "shifted.mp4");
        byte[] part = java.util.Arrays.copyOf(files.get("/shifted.mp4"), 1000);
        Files.write(new File(shifted.path).toPath(), part);
        DownloadStore.Item page = add("/html.mp4", 1000);
        waitFor(() -> requests.size() >= 4);
        assertTrue(requests.contains("/shifted.mp4 bytes=1000-"));
        // The file must still hold just the 1000 bytes written before, and the text/html answer
        // must leave no file at all.
        assertArrayEquals(part, Files.readAllBytes(new File(shifted.path).toPath()));
        assertFalse(new File(page.path).exists());
        assertNotEquals(DownloadStore.DONE, shifted.status);
    }

    @Test public void notificationActionsPauseResumeWatchAndExport() throws Exception {
        // With no permits, every body stops after 65536 bytes, so done > 0 is reached while the
        // transfer is still open.
        gate = new Semaphore(0);
        DownloadStore.Item item = add("/p.mp4", 300_000);
        waitFor(() -> item.done > 0);
        assertEquals(List.of("Pause", "Cancel"), titles(item));
        assertEquals("1 active transfers", shadowOf(note(7)).getContentText());
        press(item, "Pause");
        assertEquals(DownloadStore.PAUSED, item.status);
        assertEquals(List.of("Resume", "Cancel"), titles(item));
        // Releasing lets the rest of the body go out; the paused worker must write none of it, so
        // the file length equals done and stays below total.
        gate.release(1000);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(DownloadStore.PAUSED, item.status);
        assertEquals(item.done, new File(item.path).length());
        assertTrue(item.done < item.total);
        // Resume must continue from the bytes on disk so that the finished file equals the served
        // bytes.
        press(item, "Resume");
        waitFor(() -> DownloadStore.DONE.equals(item.status));
        assertArrayEquals(files.get("/p.mp4"), Files.readAllBytes(new File(item.path).toPath()));
        waitFor(() -> titles(item).equals(List.of("Watch", "Export")));
        // Per-item notifications use item.id.hashCode() as their id; getSavedIntent reads the
        // intent held by the action's PendingIntent.
        Intent watch = shadowOf(note(item.id.hashCode()).actions[0].actionIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals(item.path, watch.getStringExtra("path"));
        Intent export = shadowOf(note(item.id.hashCode()).actions[1].actionIntent).getSavedIntent();
        assertEquals(DownloadsActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(item.id, export.getStringExtra("export"));
    }

    @Test public void cancelAndDeleteRemoveTheItemItsFileAndItsNotification() throws Exception {
        gate = new Semaphore(0);
        DownloadStore.Item running = add("/c.mp4", 300_000);
        waitFor(() -> running.done > 0);
        // Cancel is pressed while the body is held; after the release the item, its partial file
        // and its notification must all be gone.
        press(running, "Cancel");
        gate.release(1000);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(store.find(running.id));
        assertFalse(new File(running.path).exists());
        assertNull(note(running.id.hashCode()));

        DownloadStore.Item done = add("/d.mp4", 1000);
        waitFor(() -> DownloadStore.DONE.equals(done.status));
        waitFor(() -> note(done.id.hashCode()) != null);
        // A finished item is removed through the "delete" action, which takes only its id.
        send("delete", done.id, null, null);
        assertNull(store.find(done.id));
        assertFalse(new File(done.path).exists());
        assertNull(note(done.id.hashCode()));
    }

    @Test public void losingTheNetworkParksTransfersUntilItComesBack() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        gate = new Semaphore(0);
        DownloadStore.Item item = add("/n.mp4", 300_000);
        waitFor(() -> item.done > 0);
        // The test clears the active network and calls onLost on every registered callback itself;
        // the status must turn NETWORK at once, before any worker has ended.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onLost(null);
        assertEquals(DownloadStore.NETWORK, item.status);
        gate.release(1000);
        // Once every worker has ended, the item must stay NETWORK and the service must keep
        // running, so that it can still get the callback for the network's return.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("dl-")));
        assertEquals(DownloadStore.NETWORK, item.status);
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Restoring the network and calling onAvailable must resume the parked item with no Resume
        // press.
        for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) c.onAvailable(null);
        waitFor(() -> DownloadStore.DONE.equals(item.status));
        assertArrayEquals(files.get("/n.mp4"), Files.readAllBytes(new File(item.path).toPath()));
    }

    /**
     * The name is the path without its leading slash, such as "a.mp4".
     */
    private DownloadStore.Item add(String path, int size) {
        files.put(path, random(size));
        send("add", null, base + path, path.substring(1));
        return store.all().get(0);
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeding Random with the size gives the same bytes for a given size on every run.
        new Random(size).nextBytes(b);
        return b;
    }

    /** As the system does: DownloadService.send, then the started intent through onStartCommand. */
    private void send(String action, String id, String url, String name) {
        // Robolectric only records the started intent, so it is taken back with
        // getNextStartedService and passed to onStartCommand on the test thread, with start id 1.
        DownloadService.send(app, action, id, url, name);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private void press(DownloadStore.Item item, String title) throws Exception {
        // contentEquals compares with the CharSequence title; firing the PendingIntent is recorded
        // as a started service, just like send.
        for (Notification.Action a : note(item.id.hashCode()).actions)
            if (title.contentEquals(a.title)) a.actionIntent.send();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    /**
     * Null when no notification has that id, which the cancel and delete checks rely on.
     */
    private Notification note(int id) { return shadowOf(notes).getNotification(id); }

    private List<String> titles(DownloadStore.Item item) {
        List<String> t = new ArrayList<>();
        for (Notification.Action a : note(item.id.hashCode()).actions) t.add(a.title.toString());
        return t;
    }

    /**
     * Polls every 20 ms and fails with "timed out" after 30 seconds; an interrupt becomes an
     * AssertionError so the test fails and does not carry on.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
