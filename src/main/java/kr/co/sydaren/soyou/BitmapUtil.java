package kr.co.sydaren.soyou;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers. None recycles its input; a null input gives null.
 */
public class BitmapUtil {
	/** Scales to exactly width x height. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null) return null;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Scales to a size x size square. */
	public static Bitmap resize(Bitmap bitmap, int size) {
		return resizeBitmap(bitmap, size, size);
	}

	/** Scales so that the longer side is size, keeping the aspect ratio. */
	public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
		if (bitmap == null) return null;
		float ratio = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
		return resizeBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
				Math.max(1, Math.round(bitmap.getHeight() * ratio)));
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return resizeBitmap(bitmap, width, height);
	}

	/** Encodes as JPEG at the given quality and decodes the result back. */
	public static Bitmap compressBitmap(Bitmap bitmap, int quality) {
		if (bitmap == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
