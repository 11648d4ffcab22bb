/*
 * Launches Hasami through Robolectric's activity lifecycle. It drives GameView's surface callbacks
 * with a 480x800 surface and checks the pixels of the buffer the renderer painted.
 */
package jp.ralrerel.hasami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class HasamiTest {

	// Android が起動するとおりに Hasami を立ち上げ、その GameView を返す
	static GameView launch() {
		Hasami _hasami = Robolectric.buildActivity(Hasami.class).setup().get();
		// setContentView makes the GameView the content frame's only child, so child 0 is the
		// view.
		return (GameView)((ViewGroup)_hasami.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startPostsBlackScreenScaledAndCentred() {
		GameView _view = launch();

		// Android がするとおりに 480x800 のサーフェスを渡す
		ShadowSurfaceView.FakeSurfaceHolder _holder = shadowOf(_view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback _callback : _holder.getCallbacks()) {
			_callback.surfaceCreated(_holder);
		}
		_holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);

		Bitmap _screen = _view.bufferHolder.getBuffer().bitmap;

		// At scale 2 the logical screen covers pixels 0..479 by 160..639, so rows 159 and 640 stay
		// transparent (0).
		assertEquals(Color.BLACK, _screen.getPixel(240, 400));
		assertEquals(Color.BLACK, _screen.getPixel(0, 160));
		assertEquals(Color.BLACK, _screen.getPixel(479, 639));
		assertEquals(0, _screen.getPixel(240, 159));
		assertEquals(0, _screen.getPixel(240, 640));
		// The flushFull call in surfaceChanged leaves neither kind of flush pending.
		assertFalse(_view.renderer.isFullPending());
		assertFalse(_view.renderer.isPartialPending());
	}
}
