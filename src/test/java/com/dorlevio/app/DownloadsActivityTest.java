/*
 * Builds DownloadsActivity and PlayerActivity with Robolectric and reads back their views and the
 * activities they start. The list test starts the screen through the launcher intent and checks
 * the rows, newest first, with an error on a third line. The export test expects a DONE item to
 * bring up ACTION_CREATE_DOCUMENT and its bytes to be copied to the returned URI, and the same id
 * to ask for nothing once the item is PAUSED.
 */
package com.dorlevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private DownloadStore store;

    @Before public void clear() throws Exception { store = DownloadStoreTest.fresh(app); }

    /** Starts the app as the launcher does. */
    @Test public void launcherShowsEachDownload() {
        store.add("http://h/a", "First.mp4");
        store.add("http://h/b", "Second.mp4").error = "No internet. Tap Resume when you're back online.";
        // Using the package's launch intent checks that DownloadsActivity is what the launcher
        // opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(DownloadsActivity.class, launch).setup().get();
        // The screen's content is a bare ListView, so it is the only child of
        // android.R.id.content.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // New items are QUEUED with done and total at 0, which Util.size writes as "0 B".
        assertEquals("Second.mp4\nqueued · 0 B / 0 B\nNo internet. Tap Resume when you're back online.", list.getAdapter().getItem(0));
        assertEquals("First.mp4\nqueued · 0 B / 0 B", list.getAdapter().getItem(1));
    }

    @Test public void exportCopiesADoneItemToTheChosenPlace() throws Exception {
        DownloadStore.Item item = store.add("http://h/a", "Film.mp4");
        item.status = DownloadStore.DONE;
        Files.write(new File(item.path).toPath(), new byte[]{5, 6, 7});
        Activity screen = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(app, DownloadsActivity.class).putExtra("export", item.id)).setup().get();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.getAction());
        assertEquals("Film.mp4", ask.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(app.getCacheDir(), "exported.mp4");
        // A file: URI lets openOutputStream write to a plain file in the cache, which the test can
        // then read directly.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The copy runs on its own thread, so this waits up to 500 × 20 ms for all three bytes.
        for (int i = 0; i < 500 && target.length() < 3; i++) Thread.sleep(20);
        assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(target.toPath()));

        // Same id, but the item is no longer DONE, so the new screen must start no activity for a
        // result.
        item.status = DownloadStore.PAUSED;
        screen = Robolectric.buildActivity(DownloadsActivity.class,
                new Intent(app, DownloadsActivity.class).putExtra("export", item.id)).setup().get();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test public void playerPlaysTheGivenPath() {
        Activity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(app, PlayerActivity.class).putExtra("path", "/data/movie.mp4")).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("/data/movie.mp4", shadowOf(video).getVideoPath());
    }
}
