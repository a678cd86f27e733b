/*
 * Follows a picked image from ActivityK12.onActivityResult through GalleryImgs to onImageSelected.
 * The path is resolved through DeviceProvider under the media authority, and the orientation is
 * read from a real JPEG's EXIF data. Also checks the media-scanner broadcasts and the picker that
 * Photos.show starts on QtNative's activity.
 */
package com.jalrodex.haha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Picked images reach the Qt half; gallery refreshes and the picker. */
public class GalleryTest extends QtHalf {

    @Test
    public void pickedImageReachesQtHalfWithItsOrientation() throws Exception {
        ActivityK12 activity = launch(new Intent()).get();
        // A real file is needed because the orientation is read from disk by path.
        File jpeg = File.createTempFile("picked", ".jpg");
        jpeg.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        // Each media query returns the temp file's path in the DATA column, which is how
        // getRealPath turns the content URI into a file path.
        DeviceProvider.answer = uri -> {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {jpeg.getPath()});
            return cursor;
        };
        Uri picked = Uri.parse("content://media/external/images/media/42");

        // A foreign request code and a cancelled result are both dropped by
        // GalleryImgs.processing.
        activity.onActivityResult(ActivityK12.SHARE_REQUEST, Activity.RESULT_OK, new Intent().setData(picked));
        activity.onActivityResult(ActivityK12.REQUEST_SHOW_NATIVE_GALLERY, Activity.RESULT_CANCELED, new Intent().setData(picked));
        assertTrue(calls.isEmpty());
        activity.onActivityResult(ActivityK12.REQUEST_SHOW_NATIVE_GALLERY, Activity.RESULT_OK, new Intent().setData(picked));
        // The recorded call carries the resolved path and the tag value 6 written above.
        assertEquals("[onImageSelected[" + jpeg.getPath() + ", 6]]", calls.toString());

        // A file that cannot be read gives -1.
        assertEquals(-1, ActivityK12.getExifTotationTag(jpeg.getPath() + ".missing"));
    }

    @Test
    public void galleryIsRefreshedAndPickerStarted() {
        ActivityK12 activity = launch(new Intent()).get();
        // Both refresh variants broadcast MEDIA_SCANNER_SCAN_FILE. Only the first, given a path,
        // is checked for its file URI.
        activity.refreshGallery("/sdcard/DCIM/a.jpg");
        Photos.refreshGallery();
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(0).getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/DCIM/a.jpg")), sent.get(0).getData());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(1).getAction());

        Photos.show();
        // Photos.show needs no arguments because it starts the picker on QtNative's activity.
        ShadowActivity.IntentForResult picker = shadowOf((Activity) QtNative.activity()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(1, picker.requestCode);
    }
}
