package com.jalrodex.haha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Receives every request code that ActivityK12.onActivityResult passes on and acts only on the
 * gallery and photo codes: the picked image's path and EXIF orientation go to native code.
 */
public class GalleryImgs {

    public static void processing(ActivityK12 activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != ActivityK12.REQUEST_SHOW_NATIVE_GALLERY && requestCode != ActivityK12.REQUEST_SHOW_NATIVE_PHOTO) {
            return;
        }
        Uri uri = (data == null) ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return;
        }
        String path = activity.getRealPath(uri);
        onImageSelected(path, ActivityK12.getExifTotationTag(path));
    }

    public static native void onImageSelected(String path, int rotationTag);
}
