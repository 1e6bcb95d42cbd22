/*
 * Checks Gallery.saveToGallery against a MediaStore provider registered for the test. A file
 * written to the app's external files directory is saved by its base name. The test reads the new
 * image row back and checks its display name, its relative path and its bytes. A name with no file
 * behind it is expected to produce a toast instead.
 */
package dml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import dml.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    @Test
    public void savesThePictureUnderPicturesFolderAndToastsForAMissingSource() throws Exception {
        Activity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        // Registered under the MediaStore authority, so the content resolver calls made by
        // saveToGallery reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // saveToGallery is given only the base name, so the test expects it to find the .png file
        // in getExternalFilesDir(null).
        Files.write(new File(activity.getExternalFilesDir(null), "shot.png").toPath(), png);

        Gallery.saveToGallery("shot", "MyApp");
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor row = activity.getContentResolver().query(images, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("shot.png", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The relative path joins Pictures with the folder argument and ends in a slash.
            assertEquals("Pictures/MyApp/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            Uri saved = Uri.withAppendedPath(images, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = activity.getContentResolver().openInputStream(saved)) {
                // The bytes are compared in full, so the picture is expected to be copied byte for
                // byte.
                assertArrayEquals(png, in.readAllBytes());
            }
        }

        Gallery.saveToGallery("missing", "MyApp");
        // The failure toast is expected to be posted to the main looper, so the looper is drained
        // before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to create a temporary file", ShadowToast.getTextOfLatestToast());
    }
}
