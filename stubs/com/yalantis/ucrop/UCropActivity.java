/*
 * Stand-in for com.yalantis.ucrop.UCropActivity, the screen UCrop.start opens.
 * It shows nothing: in onCreate it reads the source image (file:// or content://), turns
 * it upright by its EXIF orientation, centre-crops it to the asked aspect ratio, scales it
 * down to fit the asked maximum size, writes it as JPEG to the destination Uri and
 * finishes with RESULT_OK and the destination Uri (UCrop.getOutput). The source is read in
 * full before the destination is written, so both may be the same file. Any failure
 * finishes with UCrop.RESULT_ERROR and the Throwable in the result.
 * Manifest: <activity android:name="com.yalantis.ucrop.UCropActivity"
 * android:theme="@android:style/Theme.NoDisplay" />
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

	private static final int JPEG_QUALITY = 90;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
		Uri destination = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
		float aspectX = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
		float aspectY = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
		int maxX = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
		int maxY = request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
		try {
			if (source == null || destination == null) {
				throw new IllegalArgumentException("Both input and output Uri must be given");
			}
			byte[] image = readAll(source);
			Bitmap cropped = crop(image, aspectX, aspectY, maxX, maxY);
			write(cropped, destination);
			cropped.recycle();
			Intent result = new Intent();
			result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
			setResult(RESULT_OK, result);
		} catch (Exception | OutOfMemoryError e) {
			Intent result = new Intent();
			result.putExtra(UCrop.EXTRA_ERROR, e);
			setResult(UCrop.RESULT_ERROR, result);
		}
		finish();
	}

	private static Bitmap crop(byte[] image, float aspectX, float aspectY, int maxX, int maxY) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("The source is not an image that can be decoded");
		}

		// Halve while the decoded picture still covers the maximum size.
		int sample = 1;
		if (maxX > 0 && maxY > 0) {
			while (bounds.outWidth / (sample * 2) >= maxX && bounds.outHeight / (sample * 2) >= maxY) {
				sample *= 2;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length, options);
		if (decoded == null) {
			throw new IOException("The source image could not be decoded");
		}

		Bitmap upright = rotate(decoded, exifRotation(image));
		int width = upright.getWidth();
		int height = upright.getHeight();

		// Centre crop to aspectX:aspectY (none when no ratio was given).
		int cropWidth = width;
		int cropHeight = height;
		if (aspectX > 0 && aspectY > 0) {
			float ratio = aspectX / aspectY;
			cropHeight = Math.round(width / ratio);
			if (cropHeight > height) {
				cropHeight = height;
				cropWidth = Math.round(height * ratio);
			}
			cropWidth = Math.max(1, Math.min(cropWidth, width));
			cropHeight = Math.max(1, Math.min(cropHeight, height));
		}

		// Scale down, keeping the ratio, to fit maxX x maxY.
		float scale = 1f;
		if (maxX > 0 && maxY > 0) {
			scale = Math.min(1f, Math.min((float) maxX / cropWidth, (float) maxY / cropHeight));
		}
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(upright, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight, matrix, true);
		if (result != upright) {
			upright.recycle();
		}
		return result;
	}

	private static int exifRotation(byte[] image) {
		try {
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(image));
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException | RuntimeException e) {
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}

	private byte[] readAll(Uri uri) throws IOException {
		InputStream in;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			in = new FileInputStream(new File(uri.getPath()));
		} else {
			in = getContentResolver().openInputStream(uri);
		}
		if (in == null) {
			throw new IOException("Cannot open " + uri);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void write(Bitmap bitmap, Uri uri) throws IOException {
		OutputStream out;
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
			out = new FileOutputStream(new File(uri.getPath()));
		} else {
			out = getContentResolver().openOutputStream(uri, "w");
		}
		if (out == null) {
			throw new IOException("Cannot write " + uri);
		}
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("The cropped image could not be encoded");
			}
		} finally {
			out.close();
		}
	}
}
