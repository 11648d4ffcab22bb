/*
 * Hosts the game's drawing surface and keeps sharedFlag true whenever no surface exists. Each size
 * change builds a new ARGB bitmap the size of the surface and a new ScreenRenderer over that
 * buffer and the holder. It then fits a 240x240 logical screen into the surface and clears that
 * area to black with a full flush. The tests read the renderer and buffer through their public
 * fields.
 */
package jp.ralrerel.hasami;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// 転送先のサーフェスがない間は true
	public static volatile boolean sharedFlag = true;

	private Hasami host;
	public BufferHolder bufferHolder = new BufferHolder();
	public ScreenRenderer renderer;

	public GameView(Hasami host) {
		super(host);
		this.host = host;
		this.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		sharedFlag = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.bufferHolder.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		this.renderer = new ScreenRenderer(this.bufferHolder.getBuffer(), holder, this.host);

		// 240x240の論理画面を、サーフェスに収まるよう拡大して中央に置く
		float _scale = Math.min(width, height) / 240f;
		// For a 480x800 surface the scale is 2.0 and the size is 480, so the offsets are (0, 160).
		int _size = (int)(240 * _scale);
		this.renderer.setDisplay((width - _size) / 2, (height - _size) / 2, width, height, _scale);
		this.renderer.setSkipFrames(1);

		this.renderer.beginFullClear();
		this.renderer.setColor(Color.BLACK);
		this.renderer.fillRect(0, 0, 240, 240);
		this.renderer.flushFull();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 転送中の描画が終わってから止める
		synchronized (DrawLock.lock) {
			sharedFlag = true;
		}
	}
}
