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
		// Broadcasts MEDIA_MOUNTED for the external storage root so the media scanner rescans and
		// the gallery shows newly saved files.
		String mediaUrl = "file://" + Environment.getExternalStorageDirectory();
		mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
			      .parse(mediaUrl)));
	}
}
