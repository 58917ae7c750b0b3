/*
 * Saves a few bytes through SnapshotStorage and then checks them in MediaStore: the row's relative
 * path, IS_PENDING back at 0, and the stored bytes equal to those given. It then deletes the
 * picture twice through the live_view channel to check each reply.
 */
package com.example.doorpopuptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A snapshot is a picture the gallery lists, and Dart deletes it through the live view channel. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotStorageTest {
    private static final String LIVE = "com.example.doorpopuptv/live_view";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void snapshotIsAPublishedGalleryPictureThatDartDeletesOnce() throws Exception {
        DartPlayer.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bytes are never decoded here, only compared byte for byte after the save.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

        SavedSnapshot saved = SnapshotStorage.INSTANCE.save(app, jpeg, "Front Door");

        // The camera name's space turns into an underscore, and more text follows the name; the
        // path is the assertion message, so a failure shows it.
        assertTrue(saved.getDisplayPath(), saved.getDisplayPath().startsWith("Pictures/DoorPop/Front_Door_"));
        ContentResolver resolver = app.getContentResolver();
        Uri uri = Uri.parse(saved.getMediaUri());
        String[] columns = {MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor row = resolver.query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith("Pictures/DoorPop"));
            // A row that still had IS_PENDING set would be hidden from other apps, so 0 is the
            // published state.
            assertEquals("published, no longer pending", 0, row.getInt(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }

        Map<String, Object> args = Map.of("mediaUri", saved.getMediaUri());
        assertEquals(true, DartPlayer.call(LIVE, "deleteGallerySnapshot", args));
        // The second delete finds the row already gone and answers false instead of failing.
        assertEquals(false, DartPlayer.call(LIVE, "deleteGallerySnapshot", args));
    }
}
