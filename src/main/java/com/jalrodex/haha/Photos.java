package com.jalrodex.haha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.qtproject.qt5.android.QtNative;

public class Photos
{
	public static void show()
    {
		Activity mainActivity = QtNative.activity();
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		// Result arrives in the Qt activity's onActivityResult with request code 1.
		mainActivity.startActivityForResult(photoPickerIntent, 1);
	}

	public static void refreshGallery()
	{
		Activity mainActivity = QtNative.activity();
		// Asks the media scanner to rescan the external storage root so the gallery shows newly
		// saved files. MEDIA_MOUNTED is a protected broadcast that an app may not send.
		String mediaUrl = "file://" + Environment.getExternalStorageDirectory();
		mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
			      .parse(mediaUrl)));
	}
}
