/*
 * Checks that ScaledBuffer and ScreenRenderer keep logical and pixel coordinates apart. They are
 * tested on plain and doubled buffers, with text measurement and placement, scaled and cut-out
 * blits, and flip and rotate modes. Each test builds small buffers in memory and reads single
 * pixels back. A value of 0 means a pixel nothing drew on.
 */
package jp.ralrerel.hasami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {

	// 左半分が赤、右半分が青の 20x10 の画像
	static ScaledBuffer twoColoured() {
		ScaledBuffer _image = ScaledBuffer.createBuffer(20, 10);
		ScreenRenderer _renderer = new ScreenRenderer(_image);
		_renderer.setColor(Color.RED);
		_renderer.fillRect(0, 0, 10, 10);
		_renderer.setColor(Color.BLUE);
		_renderer.fillRect(10, 0, 10, 10);
		return _image;
	}

	/**
	 * Takes x, y pairs and asserts each pixel equals colour; the message names the failing
	 * coordinate.
	 */
	static void assertPixels(Bitmap bitmap, int colour, int... xy) {
		for (int _a = 0; _a < xy.length; _a += 2) {
			assertEquals("(" + xy[_a] + ", " + xy[_a + 1] + ")", colour, bitmap.getPixel(xy[_a], xy[_a + 1]));
		}
	}

	@Test
	public void doubledImageHasTwiceThePixelsAndTheSameLogicalSize() {
		// Passing true doubles the pixels, so the bitmap is 40 wide while the logical width stays
		// 20.
		ScaledBuffer _doubled = ScaledBuffer.createBufferScaled(20, 10, true);
		assertEquals(40, _doubled.bitmap.getWidth());
		assertEquals(20, _doubled.getLogicalWidth());
		assertEquals(10, _doubled.getLogicalHeight());

		// 論理座標 (5, 0)-(10, 5) は画素では 2 倍
		ScreenRenderer _renderer = new ScreenRenderer(_doubled);
		_renderer.setColor(Color.RED);
		_renderer.fillRect(5, 0, 5, 5);
		assertPixels(_doubled.bitmap, Color.RED, 10, 0, 19, 9);
		// The pixels just outside the doubled rectangle stay 0: left (9, 0), right (20, 0) and
		// below (10, 10).
		assertPixels(_doubled.bitmap, 0, 9, 0, 20, 0, 10, 10);

		// 通常の画像には論理サイズで描かれる
		ScaledBuffer _target = ScaledBuffer.createBuffer(60, 60);
		// The doubled buffer shrinks back to its logical size, so logical (5,0)-(10,5) lands on
		// pixels 5..9 by 0..4.
		new ScreenRenderer(_target).drawBuffer(_doubled, 0, 0);
		assertPixels(_target.bitmap, Color.RED, 5, 0, 9, 4);
		assertPixels(_target.bitmap, 0, 4, 0, 10, 0, 5, 5);

		_doubled.release();
		assertTrue(_doubled.bitmap.isRecycled());
	}

	@Test
	public void measureTextGivesHalfWidthToAsciiAndHalfWidthKana() {
		ScreenRenderer _renderer = new ScreenRenderer(ScaledBuffer.createBuffer(10, 10));
		_renderer.setTextSize(24);
		// At size 24, ASCII and half-width kana measure 12 and kanji and hiragana 24, so 12 + 24 +
		// 24 + 12 = 72.
		assertEquals(12, _renderer.measureText("A"));
		assertEquals(24, _renderer.measureText("漢"));
		assertEquals(12, _renderer.measureText("ｶ"));
		assertEquals(72, _renderer.measureText("A漢かｶ"));
		assertEquals(24, _renderer.getFullWidthSize());

		_renderer.setTextSize(12);
		assertEquals(12, _renderer.getFullWidthSize());
		assertEquals(12, _renderer.measureText("漢"));
		assertEquals(6, _renderer.measureText("A"));
	}

	// left から right までの列で、0 でない画素があって、どれも矩形 (l, t)-(r, b) の内にあることを確かめる
	static void assertDrawnInside(Bitmap bitmap, int left, int right, int l, int t, int r, int b) {
		// Holds min x, min y, max x and max y; the 9999 and -1 sentinels fail the first assert
		// when no pixel was found.
		int[] _b = {9999, 9999, -1, -1};
		for (int _y = 0; _y < bitmap.getHeight(); _y++) {
			for (int _x = left; _x < right; _x++) {
				if (bitmap.getPixel(_x, _y) != 0) {
					_b[0] = Math.min(_b[0], _x);
					_b[1] = Math.min(_b[1], _y);
					_b[2] = Math.max(_b[2], _x);
					_b[3] = Math.max(_b[3], _y);
				}
			}
		}
		String _bounds = java.util.Arrays.toString(_b);
		assertTrue(_bounds, _b[0] <= _b[2]);
		// Left and top limits are inclusive; right and bottom are exclusive.
		assertTrue(_bounds, _b[0] >= l && _b[1] >= t && _b[2] < r && _b[3] < b);
	}

	@Test
	public void drawTextPutsPixelsWhereAsked() {
		ScaledBuffer _image = ScaledBuffer.createBuffer(120, 60);
		ScreenRenderer _renderer = new ScreenRenderer(_image);
		_renderer.setColor(Color.WHITE);
		_renderer.setTextSize(24);
		_renderer.drawText("A漢", 50, 40);

		// サイズ24では1ドット下がったベースライン 41 の上に、ASCII は半角、漢字は全角の幅で並ぶ
		assertDrawnInside(_image.bitmap, 0, 62, 50, 41 - 24, 62, 42);
		assertDrawnInside(_image.bitmap, 62, 120, 62, 41 - 24, 86, 42 + _renderer.getDescent());
	}

	@Test
	public void blitsScaleAndCutRegionsToTheImage() {
		ScaledBuffer _image = twoColoured();
		ScaledBuffer _target = ScaledBuffer.createBuffer(60, 60);
		ScreenRenderer _renderer = new ScreenRenderer(_target);

		// 200 パーセントで 2 倍の大きさ
		_renderer.drawBufferScaled(_image, 0, 0, 200);
		assertPixels(_target.bitmap, Color.RED, 0, 0, 19, 19);
		assertPixels(_target.bitmap, Color.BLUE, 20, 0, 39, 19);
		assertPixels(_target.bitmap, 0, 40, 0, 0, 20);

		// 2倍の画像へは 2 倍の座標と大きさで描かれる
		ScaledBuffer _doubled = ScaledBuffer.createBufferScaled(30, 30, true);
		// Logical x 5 in the doubled target is pixel 10, and the image's 20 logical columns span
		// pixels 10..49.
		new ScreenRenderer(_doubled).drawBuffer(_image, 5, 0);
		assertPixels(_doubled.bitmap, Color.RED, 10, 0, 29, 19);
		assertPixels(_doubled.bitmap, Color.BLUE, 30, 0, 49, 19);
		assertPixels(_doubled.bitmap, 0, 9, 0, 50, 0, 10, 20);

		// 範囲も 200 パーセントで 2 倍
		_renderer.drawBufferRegionScaled(_image, 0, 30, 10, 0, 10, 10, 200);
		assertPixels(_target.bitmap, Color.BLUE, 0, 30, 19, 49);
		assertPixels(_target.bitmap, 0, 20, 30, 0, 50);

		// 範囲を切り出して描くとき、画像の端を越える範囲は端で切られ、空の範囲は何も描かない
		_renderer.setTransformMode(_renderer.modeFlipVertical);
		// The region from x 10 with width 30 runs past the 20-wide image, so only the 10-wide blue
		// half is drawn, at 40..49; flipping a single-colour region leaves its colour unchanged.
		_renderer.drawBufferRegion(_image, 40, 30, 10, 0, 30, 10);
		assertPixels(_target.bitmap, Color.BLUE, 40, 30, 49, 39);
		assertPixels(_target.bitmap, 0, 50, 30, 40, 40);
		// Source x 20 is the image's right edge, so the region is empty.
		_renderer.drawBufferRegion(_image, 40, 45, 20, 0, 10, 10);
		assertPixels(_target.bitmap, 0, 40, 45, 49, 54);
	}

	@Test
	public void transformModesFlipAndRotateBlits() {
		ScaledBuffer _image = twoColoured();
		ScaledBuffer _target = ScaledBuffer.createBuffer(60, 60);
		ScreenRenderer _renderer = new ScreenRenderer(_target);

		// 左右反転で左右の色が入れ替わる
		_renderer.setTransformMode(_renderer.modeFlipHorizontal);
		_renderer.drawBuffer(_image, 0, 0);
		assertPixels(_target.bitmap, Color.BLUE, 0, 0, 9, 9);
		assertPixels(_target.bitmap, Color.RED, 10, 0, 19, 9);

		// 90度回転で縦に立ち、左半分が上に来る
		_renderer.setTransformMode(_renderer.modeRotate90);
		// The rotated 20x10 image becomes a 10x20 column at x 30..39: red in rows 0..9 and blue in
		// rows 10..19.
		_renderer.drawBuffer(_image, 30, 0);
		assertPixels(_target.bitmap, Color.RED, 30, 0, 39, 9);
		assertPixels(_target.bitmap, Color.BLUE, 30, 10, 39, 19);
		assertPixels(_target.bitmap, 0, 40, 0, 30, 20);

		// 回転した範囲は、その範囲だけから描かれる
		_renderer.drawBufferRegion(_image, 0, 30, 10, 0, 10, 10);
		assertPixels(_target.bitmap, Color.BLUE, 0, 30, 9, 39);
		assertPixels(_target.bitmap, 0, 10, 30, 0, 40);

		// 変形しても指定したパーセントの大きさで描かれる
		_renderer.drawBufferScaled(_image, 40, 0, 200);
		assertPixels(_target.bitmap, Color.RED, 40, 0, 59, 19);
		assertPixels(_target.bitmap, Color.BLUE, 40, 20, 59, 39);
		_renderer.drawBufferRegionScaled(_image, 20, 30, 10, 0, 10, 10, 200);
		assertPixels(_target.bitmap, Color.BLUE, 20, 30, 39, 49);
	}
}
