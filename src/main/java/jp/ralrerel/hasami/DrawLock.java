/*
 * A single static monitor; GameView holds it while marking the surface gone.
 */
package jp.ralrerel.hasami;

class DrawLock {
	// 画面への描画と転送で共有するロック
	public static final Object lock = new Object();
}
