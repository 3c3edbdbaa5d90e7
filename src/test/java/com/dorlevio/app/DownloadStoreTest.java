/*
 * Tests DownloadStore under Robolectric, each test starting from a newly built store: one item per
 * URL, the file name made from the given name, what a reload does to each status and to done,
 * removal, the JSON shown on screen, and the DownloadRules predicates.
 */
package com.dorlevio.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The store is a process-wide single instance: a new one loads again from the preferences. */
    static DownloadStore fresh(Context c) throws Exception {
        // Clearing the private static "instance" by reflection makes the next DownloadStore.get
        // build a store that loads again from the preferences; the saved data itself is left
        // alone.
        java.lang.reflect.Field f = DownloadStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return DownloadStore.get(c);
    }

    @Before public void clear() throws Exception { fresh(app); }

    @Test public void addKeepsOneItemPerUrlUnlessFailedAndMakesASafeName() {
        DownloadStore store = DownloadStore.get(app);
        DownloadStore.Item a = store.add("http://h/a", "A/B:C.mp4");
        // A second add for the same URL returns the same item and drops the new name; "/" and ":"
        // become "_", so the path ends in "-A_B_C.mp4".
        assertSame(a, store.add("http://h/a", "other"));
        assertTrue(a.path.endsWith("-A_B_C.mp4"));
        assertEquals(DownloadStore.dir(app), new File(a.path).getParentFile());
        // Once the item is FAILED, its URL makes a new item, placed first in all().
        a.status = DownloadStore.FAILED;
        DownloadStore.Item again = store.add("http://h/a", "A.mp4");
        assertNotSame(a, again);
        assertSame(again, store.all().get(0));
    }

    @Test public void aNewLoadQueuesUnfinishedItemsAndRebuildsDoneFromTheFile() throws Exception {
        DownloadStore store = DownloadStore.get(app);
        String[] before = {DownloadStore.RUNNING, DownloadStore.QUEUED, DownloadStore.NETWORK, DownloadStore.PAUSED, DownloadStore.DONE};
        // all() lists the newest first, so after the reload index 0 is the DONE item (i = 4) and
        // index 4 the RUNNING one (i = 0).
        for (int i = 0; i < before.length; i++) store.add("http://h/" + i, i + ".mp4").status = before[i];
        DownloadStore.Item last = store.all().get(0);
        Files.write(new File(last.path).toPath(), new byte[10]);
        store.save(true);
        List<DownloadStore.Item> items = fresh(app).all();
        // DONE and PAUSED are kept as they were, while NETWORK, QUEUED and RUNNING all come back
        // QUEUED.
        String[] after = {DownloadStore.DONE, DownloadStore.PAUSED, DownloadStore.QUEUED, DownloadStore.QUEUED, DownloadStore.QUEUED};
        for (int i = 0; i < after.length; i++) assertEquals(after[i], items.get(i).status);
        // done was never set, so its 10 comes from the length of the 10-byte file.
        assertEquals(10, items.get(0).done);
        assertEquals(last.url, items.get(0).url);
    }

    @Test public void removeDeletesTheFileAndToJsonLeavesOutUrlAndPath() throws Exception {
        DownloadStore store = DownloadStore.get(app);
        DownloadStore.Item a = store.add("http://h/a", "a.mp4");
        // Stripping the brackets turns the one-element array into its single object.
        JSONObject o = new JSONObject(store.toJson().replace("[", "").replace("]", ""));
        assertEquals("a.mp4", o.getString("name"));
        assertFalse(o.has("url") || o.has("path"));
        Files.write(new File(a.path).toPath(), new byte[3]);
        store.remove(a.id);
        assertFalse(new File(a.path).exists());
        assertNull(store.find(a.id));
    }

    @Test public void rules() {
        assertTrue(DownloadRules.autoResume(DownloadStore.NETWORK));
        assertFalse(DownloadRules.autoResume(DownloadStore.QUEUED));
        for (String s : new String[]{DownloadStore.RUNNING, DownloadStore.QUEUED, DownloadStore.NETWORK})
            assertTrue(DownloadRules.recoverAfterRestart(s));
        assertFalse(DownloadRules.recoverAfterRestart(DownloadStore.PAUSED));
        // exceeds is strict: 2 exceeds 1, but 1 does not exceed 1.
        assertTrue(DownloadRules.exceeds(2, 1));
        assertFalse(DownloadRules.exceeds(1, 1));
    }
}
