/*
 * Runs ScreenRenderer against a holder whose canvases draw into one 480x800 bitmap. The holder
 * records every lock rectangle and counts posts. start launches Hasami and drives surfaceCreated
 * and surfaceChanged with that holder, so each test begins with a black, scaled and centred
 * screen. The tests then check dirty-rectangle posting, whole-surface posting, posting with no
 * surface, and clip handling in both logical and pixel terms.
 */
package jp.ralrerel.hasami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	// 端末の画面の代わり: Bitmap に描く Canvas を渡し、ロックした矩形 (全体なら null) を記録する
	static class Display extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * 480x800 to match the size start passes to surfaceChanged.
		 */
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		List<Rect> locked = new ArrayList<>();
		int posts;

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			this.locked.add(dirty);
			Canvas _canvas = new Canvas(this.bitmap);
			if (dirty != null) {
				// Clipping lets only the locked rectangle change on the bitmap, so the pixels show
				// what each lock let through.
				_canvas.clipRect(dirty);
			}
			return _canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			this.posts++;
		}
	}

	private GameView view;
	private Display display;
	private ScreenRenderer renderer;

	@Before
	public void start() {
		this.view = HasamiTest.launch();
		this.display = new Display();
		// Calling the callbacks directly with this holder makes surfaceChanged do the first
		// whole-surface lock and post.
		this.view.surfaceCreated(this.display);
		this.view.surfaceChanged(this.display, PixelFormat.RGBA_8888, 480, 800);
		this.renderer = this.view.renderer;
	}

	@Test
	public void normalDrawPostsDirtyRectangleScaledAndCentred() {
		this.renderer.beginNormalDraw();
		this.renderer.setColor(Color.RED);
		this.renderer.fillRect(10, 20, 30, 40);
		this.renderer.flushPartial();

		// 論理座標 (10, 20)-(40, 60) は left + x * 2, top + y * 2 に出る
		assertEquals(Color.RED, this.display.bitmap.getPixel(20, 200));
		assertEquals(Color.RED, this.display.bitmap.getPixel(79, 279));
		// Column 80 and row 199 lie just outside the red area and keep the black that
		// surfaceChanged drew.
		assertEquals(Color.BLACK, this.display.bitmap.getPixel(80, 279));
		assertEquals(Color.BLACK, this.display.bitmap.getPixel(20, 199));

		// 最初の1枚は全体、次は汚れた矩形のまわりだけ
		assertEquals(2, this.display.locked.size());
		assertNull(this.display.locked.get(0));
		Rect _rect = this.display.locked.get(1);
		assertTrue(_rect.toString(), _rect.contains(20, 200, 80, 280));
		// The partial lock stays small: under 120 pixels on each side, around a red area of 60x80
		// pixels.
		assertTrue(_rect.toString(), _rect.width() < 120 && _rect.height() < 120);
		assertEquals(2, this.display.posts);
		assertFalse(this.renderer.isPartialPending());
		assertFalse(this.renderer.isPartialMode());

		// 90度回転した横長の範囲は、縦長に描いた全体が送られる
		ScaledBuffer _image = ScaledBuffer.createBuffer(60, 10);
		ScreenRenderer _imageRenderer = new ScreenRenderer(_image);
		_imageRenderer.setColor(Color.RED);
		_imageRenderer.fillRect(0, 0, 60, 10);
		this.renderer.setTransformMode(this.renderer.modeRotate90);
		this.renderer.beginNormalDraw();
		// Rotated, the 60x10 region is 10x60 logical, which is pixels 200..219 by 360..479, so
		// (210, 470) is red only if the whole rotated area was posted.
		this.renderer.drawBufferRegion(_image, 100, 100, 0, 0, 60, 10);
		this.renderer.flushPartial();
		assertEquals(Color.RED, this.display.bitmap.getPixel(210, 470));
	}

	@Test
	public void postingBranches() {
		// setSkipFrames の間は全体をロックする; 2度描きは 240x240 の外にも描ける
		this.renderer.setSkipFrames(1);
		this.renderer.beginDraw(true);
		assertTrue(this.renderer.isPartialMode());
		this.renderer.setColor(Color.GREEN);
		// Logical y 250 is below the 240x240 screen but maps to pixel 160 + 250 * 2 = 660, so (5,
		// 665) turns green.
		this.renderer.fillRect(0, 250, 10, 10);
		this.renderer.flushPartial();
		assertNull(this.display.locked.get(1));
		assertEquals(Color.GREEN, this.display.bitmap.getPixel(5, 665));

		// presentBuffer はバッファ全体を転送する
		this.renderer.setColor(Color.BLUE);
		this.renderer.fillRect(100, 100, 10, 10);
		this.renderer.presentBuffer();
		assertNull(this.display.locked.get(2));
		// Logical (100, 100) is pixel (200, 360).
		assertEquals(Color.BLUE, this.display.bitmap.getPixel(205, 365));

		// サーフェスがない間は何もロックせず、保留だけ解く
		this.view.surfaceDestroyed(this.display);
		this.renderer.beginNormalDraw();
		this.renderer.fillRect(0, 0, 10, 10);
		this.renderer.flushPartial();
		this.renderer.presentBuffer();
		// The three locks are the one from surfaceChanged plus the flushPartial and presentBuffer
		// above; no more are added once the surface is gone.
		assertEquals(3, this.display.locked.size());
		assertEquals(3, this.display.posts);
		assertFalse(this.renderer.isPartialPending());
	}

	@Test
	public void clipKeepsDrawingInsideAndSuspendReachesWholeBuffer() {
		Bitmap _screen = this.view.bufferHolder.getBuffer().bitmap;
		this.renderer.setColor(Color.RED);
		this.renderer.setClip(10, 10, 20, 20);
		// The clip (10, 10) 20x20 is pixels 20..59 by 180..219, so the full fill stops at those
		// edges.
		this.renderer.fillRect(0, 0, 240, 240);
		assertEquals(Color.RED, _screen.getPixel(20, 180));
		assertEquals(Color.RED, _screen.getPixel(59, 219));
		assertEquals(Color.BLACK, _screen.getPixel(19, 180));
		assertEquals(Color.BLACK, _screen.getPixel(60, 219));

		// 240x240 の画面で切られた矩形を suspend が外し、restoreClip が戻す
		this.renderer.setClip(200, 200, 100, 100);
		this.renderer.setTextSize(24);
		this.renderer.suspend();
		assertEquals(12, this.renderer.getFullWidthSize());
		this.renderer.setColor(Color.BLUE);
		this.renderer.fillRect(0, 0, 300, 300);
		// Pixel (240, 700) is logical (120, 270), outside both the clip and the 240x240 screen.
		assertEquals(Color.BLUE, _screen.getPixel(240, 700));

		this.renderer.restoreClip();
		assertEquals(24, this.renderer.getFullWidthSize());
		this.renderer.setColor(Color.GREEN);
		this.renderer.fillRect(0, 0, 300, 300);
		// Restored, the clip is (200,200)-(240,240), the set rectangle cut at the screen edge,
		// which is pixels 400..479 by 560..639.
		assertEquals(Color.GREEN, _screen.getPixel(400, 560));
		assertEquals(Color.GREEN, _screen.getPixel(479, 639));
		// Just left of and below that area, the blue drawn while suspended remains.
		assertEquals(Color.BLUE, _screen.getPixel(399, 560));
		assertEquals(Color.BLUE, _screen.getPixel(400, 640));
	}
}
