/*
 * Checks the periodic job that fetches the active site's address. A boot broadcast must leave the
 * job pending with JobScheduler, periodic and needing any network. Runs against a local HTTP
 * server must save a fetched address and keep it when a later fetch returns an error status or a
 * document without the field.
 */
package com.dorlevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LatestJobTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written by the test and read by the server's handler thread, hence volatile.
     */
    private volatile int code;
    private volatile String body;

    @After public void stop() { if (server != null) server.stop(0); }

    @Test public void bootSchedulesThePeriodicJob() {
        // setPackage keeps the broadcast to this app; idling the main looper delivers it before
        // the pending job is looked up.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(LatestJob.JOB_ID);
        assertEquals(LatestJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test public void savesTheSiteAndKeepsItWhenTheFetchFails() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // doc is static, so pointing it at the local server holds for each later fetch in this
        // process.
        LatestJob.doc = "http://127.0.0.1:" + server.getAddress().getPort() + "/active_site";
        run(200, "{\"fields\":{\"url\":{\"stringValue\":\"https://new.example\"}}}");
        assertEquals("https://new.example", Util.prefs(app).getString("site", BuildConfig.DEFAULT_SITE));
        // Status 500 makes getInputStream throw, and "{}" has no "fields", so after both runs the
        // first address is still saved.
        run(500, "{\"fields\":{\"url\":{\"stringValue\":\"https://error.example\"}}}");
        run(200, "{}");
        assertEquals("https://new.example", Util.prefs(app).getString("site", BuildConfig.DEFAULT_SITE));
    }

    private void run(int code, String body) throws Exception {
        this.code = code;
        this.body = body;
        LatestJob job = Robolectric.buildService(LatestJob.class).create().get();
        // The null parameters are only passed on to jobFinished; true says the work carries on in
        // the fetch thread.
        assertTrue(job.onStartJob(null));
        // Waits up to 500 × 20 ms for the fetch thread to call jobFinished, so the preference is
        // written before the next check.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
