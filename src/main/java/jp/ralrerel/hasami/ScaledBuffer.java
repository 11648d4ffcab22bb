/*
 * Wraps an ARGB_8888 bitmap that may be stored at twice its logical size. The doubled flag tells
 * readers to halve the bitmap's pixel dimensions to get the logical width and height.
 */
package jp.ralrerel.hasami;

import android.graphics.Bitmap;

class ScaledBuffer {
	public Bitmap bitmap;
	public boolean doubled = false;

	public ScaledBuffer() {
	}

	public static ScaledBuffer createBuffer(int w, int h) {
		return ScaledBuffer.createBufferScaled(w, h, false);
	}

	/**
	 * With sizeDouble set, a 120x80 request allocates a 240x160 bitmap, and getLogicalWidth later
	 * returns 120.
	 */
	public static ScaledBuffer createBufferScaled(int w, int h, boolean sizeDouble) {
		ScaledBuffer _buffer = new ScaledBuffer();

		if (sizeDouble) {
			w *= 2;
			h *= 2;
		}

		_buffer.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		_buffer.doubled = sizeDouble;

		return _buffer;
	}

	public int getLogicalHeight() {
		if (this.doubled) {
			return bitmap.getHeight() / 2;
		} else {
			return bitmap.getHeight();
		}
	}

	public int getLogicalWidth() {
		if (this.doubled) {
			return bitmap.getWidth() / 2;
		} else {
			return bitmap.getWidth();
		}
	}

	public void release() {
		bitmap.recycle();
	}
}
