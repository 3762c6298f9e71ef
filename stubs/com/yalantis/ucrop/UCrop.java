/*
 * Stand-in for com.yalantis.ucrop.UCrop (the uCrop image cropper).
 * UCrop.of(source, destination).withMaxResultSize(w, h).withAspectRatio(x, y).start(activity)
 * starts the UCropActivity stand-in for result with request code REQUEST_CROP (69). Instead
 * of letting the user frame the picture, that activity centre-crops the source image to
 * the aspect ratio, scales it down to fit the maximum size, writes it as JPEG to the
 * destination (file:// or content://; it may be the same Uri as the source) and returns
 * RESULT_OK with the destination Uri, which getOutput reads back. On failure it returns
 * RESULT_ERROR (96).
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

	public static final int REQUEST_CROP = 69;
	public static final int RESULT_ERROR = 96;

	static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
	static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
	static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
	static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";
	static final String EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX";
	static final String EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY";
	static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";

	private final Uri source;
	private final Uri destination;
	private float aspectRatioX;
	private float aspectRatioY;
	private int maxSizeX;
	private int maxSizeY;

	private UCrop(Uri source, Uri destination) {
		this.source = source;
		this.destination = destination;
	}

	public static UCrop of(Uri source, Uri destination) {
		return new UCrop(source, destination);
	}

	public UCrop withAspectRatio(float x, float y) {
		this.aspectRatioX = x;
		this.aspectRatioY = y;
		return this;
	}

	public UCrop withMaxResultSize(int width, int height) {
		this.maxSizeX = width;
		this.maxSizeY = height;
		return this;
	}

	public void start(Activity activity) {
		Intent intent = new Intent(activity, UCropActivity.class);
		intent.putExtra(EXTRA_INPUT_URI, source);
		intent.putExtra(EXTRA_OUTPUT_URI, destination);
		intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
		intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
		intent.putExtra(EXTRA_MAX_SIZE_X, maxSizeX);
		intent.putExtra(EXTRA_MAX_SIZE_Y, maxSizeY);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	public static Uri getOutput(Intent result) {
		if (result == null) {
			return null;
		}
		return result.getParcelableExtra(EXTRA_OUTPUT_URI);
	}
}
