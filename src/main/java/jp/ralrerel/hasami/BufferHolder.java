/*
 * Keeps one ScaledBuffer for its whole life; setBitmap replaces only that buffer's bitmap.
 */
package jp.ralrerel.hasami;

import android.graphics.Bitmap;

class BufferHolder {

	public ScaledBuffer buffer = new ScaledBuffer();

	public ScaledBuffer getBuffer() {
		return buffer;
	}

	public void setBitmap(Bitmap bitmap) {
		buffer.bitmap = bitmap;
	}

	public void reset() {
	}
}
