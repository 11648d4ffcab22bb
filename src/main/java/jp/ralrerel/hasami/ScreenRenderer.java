/*
 * Draws sprites, text and rectangles into a bitmap through a Canvas whose matrix maps logical
 * coordinates onto screen pixels, and copies that bitmap to a SurfaceHolder. A frame starts with
 * beginDraw or beginFullClear, which set a pending flag, reset the dirty rectangle and set the
 * clip. Each draw call then widens the dirty rectangle through markDirty, and flushPartial or
 * flushFull locks just that region of the surface, copies the bitmap and clears the flag. The
 * pending flags are static and volatile, so all instances and threads share them; the begin
 * methods and the offscreen constructor poll them in 30 ms sleeps and give up, with a log line,
 * after 101 sleeps. The offscreen constructor targets another ScaledBuffer, never tracks dirty
 * areas, and doubles coordinates when that buffer is doubled.
 */
package jp.ralrerel.hasami;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

class ScreenRenderer {

        /**
         * Draws into the source bitmap; setDisplay sets its matrix and clipTo sets its clip.
         */
        private Canvas canvas;
        private Canvas currentCanvas;
        private Paint paint;
        /**
         * One of the mode constants below, read by both buffer-draw methods; any other value draws
         * untransformed.
         */
        private int transformMode;
        /**
         * True only when the offscreen constructor receives a doubled buffer; draw calls then
         * double their coordinates to address its pixels.
         */
        private boolean doubleScale;
        /**
         * Values for setTransformMode; they are final fields with constant initializers, which is
         * what lets the switch statements use them as case labels.
         */
        public final int modeNormal = 0;
        public final int modeFlipHorizontal = 1;
        public final int modeFlipVertical = 2;
        public final int modeRotate180 = 3;
        public final int modeRotateMinus90 = 4;
        public final int modeRotate90 = 5;
        /**
         * Added to the destination of each buffer draw; this class only ever resets them to zero
         * after that draw.
         */
        private float offsetX;
        private float offsetY;
        private Matrix matrix;
        /**
         * True for the surface constructor; when false, markDirty ignores every call.
         */
        private boolean surfaceMode;
        private SurfaceHolder surfaceHolder;
        private Hasami host;
        private ScaledBuffer sourceBuffer;
        private int displayWidth;
        private int displayHeight;
        private int bufferWidth;
        private int bufferHeight;
        private int offsetLeft;
        private int offsetTop;
        /**
         * Screen pixels per logical unit, set by setDisplay; it stays 0 until then, and the
         * whole-bitmap clips divide by it.
         */
        private float scale;
        /**
         * textSize is the paint size used for ASCII glyphs, fullWidthSize the nominal size and
         * cell width of other glyphs, asciiWidth the advance of each ASCII character measured from
         * "A".
         */
        private int textSize;
        private int fullWidthSize;
        private int asciiWidth;
        /**
         * fullWidthSize as saved by suspend and reapplied by restoreClip.
         */
        private int savedTextSize;
        /**
         * Added to every drawing position; only setDisplay assigns it, always to 0.
         */
        private int originX;
        private int originY;
        private int shiftX;
        private int shiftY;
        /**
         * Current clip in logical units, relative to the origin. The 9999 defaults mean that only
         * the zero lower bounds of markDirty's clamp take effect until setClip runs.
         */
        private int clipLeft = 0;
        private int clipTop = 0;
        private int clipWidth = 9999;
        private int clipHeight = 9999;
        /**
         * strokeOffset is one screen pixel in logical units (1/scale); strokeAdd is the extra
         * width fillRect adds. Both are set by setDisplay.
         */
        private float strokeOffset;
        private float strokeAdd;
        /**
         * Union of the areas changed since the last begin call, in screen pixels; left and top
         * 9999 with right and bottom 0 marks it empty.
         */
        private int dirtyLeft;
        private int dirtyTop;
        private int dirtyRight;
        private int dirtyBottom;
        private long lastFlushTime;
        /**
         * While positive, each flush locks the whole surface and decrements it.
         */
        private int skipFrames;
        /**
         * Copied from beginDraw's doublePass flag; when true, markDirty does not clamp to the
         * clip.
         */
        private boolean partialMode;
        /**
         * True between suspend and restoreClip; it also turns off the clip clamp.
         */
        private boolean suspended;
        /**
         * Whether clipTo has a canvas save outstanding on API 28 and later.
         */
        private boolean clipSaved;
        /**
         * fullPending spans beginFullClear to flushFull, and partialPending spans beginDraw to
         * flushPartial. This class only ever clears finishPending, which beginFullClear polls.
         */
        private static volatile boolean fullPending;
        private static volatile boolean partialPending;
        private static volatile boolean finishPending;

	/**
	 * Binds to the surface: the canvas draws into source's bitmap, dirty tracking is on and
	 * doubleScale is off. setDisplay must run before drawing, to supply scale and the matrix.
	 */
	public ScreenRenderer(ScaledBuffer source, SurfaceHolder holder, Hasami host) {
		this.host = host;
		this.surfaceHolder = holder;
		this.paint = new Paint();
		this.canvas = new Canvas(source.bitmap);
		this.matrix = new Matrix();
		this.sourceBuffer = source;

		// markDirty clamps screen-pixel coordinates to these values, and the whole-bitmap clips
		// divide them by scale.
		this.bufferWidth = source.getLogicalWidth();
		this.bufferHeight = source.getLogicalHeight();

		this.surfaceMode = true;
		this.doubleScale = false;

		this.initPaint();
		this.transformMode = modeNormal;
	}

	/**
	 * Binds to an offscreen buffer with no surface; it first polls fullPending until a running
	 * full-screen frame is flushed.
	 */
	public ScreenRenderer(ScaledBuffer source) {
                {
                        int _c = 0;
                        while (fullPending) {
                                try {
                                        Thread.sleep(30);
                                } catch (Exception e) {
                                }
                                _c++;
                                if (_c > 100) {
                                        Log.i("MyTrace","FAIL WAIT! AndWrap line:" + 166);
                                        break;
                                }
                        }
                }

		this.canvas = new Canvas(source.bitmap);
		this.paint = new Paint();

		// 画面サイズは、ソースがdoubledだったときのことを考慮する
		this.bufferWidth = source.getLogicalWidth();
		this.bufferHeight = source.getLogicalHeight();

		this.surfaceMode = false;
		// With a doubled target, every draw call doubles its coordinates; markDirty stays inactive
		// because surfaceMode is false.
		this.doubleScale = source.doubled;

		this.initPaint();
		this.transformMode = modeNormal;
	}

	/**
	 * Text size 12 takes its own branch in setTextSize.
	 */
	private void initPaint() {
		this.paint.setAntiAlias( true );
		this.paint.setTypeface( Typeface.MONOSPACE );
		this.setTextSize(12);
	}

        /**
         * Posts only when GameView.sharedFlag is false and swallows any failure, so callers cannot
         * tell whether the frame reached the screen.
         */
        private void unlockCanvas(Canvas _canvas) {
	        try {
                        if (!GameView.sharedFlag) {
                                this.surfaceHolder.unlockCanvasAndPost( _canvas );
                        }
                } catch (Exception e) {
                }
        }

        /**
         * Replaces the current clip with the given rectangle, in logical units.
         */
        private void clipTo(float _l, float _t, float _r, float _b) {
        	// From API 28, clipRect rejects replacing ops for apps that target it. Later versions
        	// therefore emulate replacement: they restore the earlier save, which returns to the
        	// unclipped state, save again and intersect.
        	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                        canvas.clipRect(_l, _t, _r, _b, Region.Op.REPLACE);
                } else {
                        // The first call has no save to undo; each later call pops the previous
                        // one, so at most one save from this method stays on the canvas stack.
                        if (!clipSaved) {
                                clipSaved = true;
                        } else {
        		        canvas.restore();
                        }
        		canvas.save();
        		canvas.clipRect(_l, _t, _r, _b);
                }
        }

        /**
         * Returns null when GameView.sharedFlag is set or locking throws; callers then skip the
         * copy.
         */
        private Canvas lockCanvas() {
                try {
                        if (!GameView.sharedFlag) {
        	                return this.surfaceHolder.lockCanvas();
                        }
                } catch (Exception e) {
                }
                return(null);
        }

        private Canvas lockCanvasRect(Rect bounds) {
                try {
                        if (!GameView.sharedFlag) {
        	                return this.surfaceHolder.lockCanvas(bounds);
                        }
                } catch (Exception e) {
                }
                return(null);
        }

        /**
         * Only the first character is examined. With fullWidthSize 12, a half-width kana gets 6
         * and any other character 12; odd sizes truncate, so 13 gives 6.
         */
        private int charWidth(String _str) {
                int _w;
                // 半角カナは半分の幅
                if (_str.charAt(0) >= '｡' && _str.charAt(0) <= 'ﾟ') {
                        _w = fullWidthSize / 2;
                } else {
                        _w = fullWidthSize;
                }
                return _w;
        }

        /**
         * Takes logical coordinates, converts them to screen pixels and grows the dirty rectangle
         * to include them.
         */
        private void markDirty(float _l, float _t, float _r, float _b) {
                if (!surfaceMode) return;

                // In a normal partial frame, the area is first cut to the clip shifted by the
                // origin, so drawing outside the clip does not enlarge the flushed region.
                if (!suspended && !fullPending && !partialMode) {
                        if (_l <= (clipLeft + originX)) _l = (clipLeft + originX);
                        if (_t <= (clipTop + originY)) _t = (clipTop + originY);
                        if (_r >= (clipLeft + clipWidth + originX)) _r = (clipLeft + clipWidth + originX);
                        if (_b >= (clipTop + clipHeight + originY)) _b = (clipTop + clipHeight + originY);
                }

        	// Maps to screen pixels with 1.5 px of padding on each side. At scale 2 and offsetLeft
        	// 10, _l 5 gives 18.5 and _r 20 gives 51.5, which the int casts below store as 18 and
        	// 51.
        	float _l2 = _l * scale - 1.5f + offsetLeft;
                float _t2 = _t * scale - 1.5f + offsetTop;
                float _r2 = _r * scale + 1.5f + offsetLeft;
                float _b2 = _b * scale + 1.5f + offsetTop;

                // Unions with the existing rectangle; the first call after a begin method replaces
                // the 9999 and 0 empty values.
                if (dirtyLeft >= (int)_l2) {
                        dirtyLeft = (int)_l2;
                }
  		if (dirtyTop >= (int)_t2) {
                        dirtyTop = (int)_t2;
                }
  		if (dirtyRight <= (int)_r2) {
                        dirtyRight = (int)_r2;
                }
  		if (dirtyBottom <= (int)_b2) {
                        dirtyBottom = (int)_b2;
                }

                // Keeps the rectangle inside the bitmap, whose pixel size equals bufferWidth and
                // bufferHeight for an undoubled source.
                if (dirtyLeft <= 0) dirtyLeft = 0;
                if (dirtyTop <= 0) dirtyTop = 0;
                if (dirtyRight >= bufferWidth) dirtyRight = bufferWidth;
                if (dirtyBottom >= bufferHeight) dirtyBottom = bufferHeight;
        }

	/**
	 * Keeps the larger request, so a smaller one never shortens a run of full-surface flushes
	 * already asked for.
	 */
	public void setSkipFrames(int frames) {
        	skipFrames = (skipFrames > frames ? skipFrames : frames);
	}

        /**
         * Sets how logical coordinates map to the screen and resets the origin. It must run before
         * any drawing, clipping or flushing, since those use scale.
         */
        public void setDisplay(int leftMargin, int topMargin, int displayWidth, int displayHeight, float scale) {
		this.offsetLeft = leftMargin;
		this.offsetTop = topMargin;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.scale = scale;

       		// strokeAdd equals strokeOffset only when scale has a nonzero first decimal. Scale 2.5
       		// gives (int)25 % 10 = 5 and strokeAdd 0.4, while 2.0 and 2.05 both give 0.
       		this.strokeOffset = 1.0f / scale;
        	if (scale <= 1.0f) {
                        strokeAdd = 0f;
                } else if ((int)(scale * 10) % 10 != 0) {
                        strokeAdd = 1.0f / scale;
                } else {
                        strokeAdd = 0f;
                }

                Log.i("MyTrace", "dispScale = " + this.scale + " dispStrokeOfs = " + this.strokeOffset + " dispStrokeAdd = " + this.strokeAdd);

                originX = 0;
                originY = 0;
                shiftX = 0;
                shiftY = 0;
                currentCanvas = canvas;

                matrix = new Matrix();

		// 平行移動量は整数に切り捨てる
		this.matrix.postTranslate((int)(this.offsetLeft/scale), (int)(this.offsetTop/scale));

		this.matrix.postScale(scale, scale);
		canvas.setMatrix(matrix);
	}

	/**
	 * Uses the same cell widths drawText advances by, without doubling. "Aｱ" with asciiWidth 6 and
	 * fullWidthSize 12 gives 6 + 6 = 12; an empty string gives 0.
	 */
	public int measureText(String s) {
		int _width = 0;
		for (int _a = 0; _a < s.length(); _a++) {
			if (s.charAt(_a) < 128) {
				// ASCII
				_width += this.asciiWidth;
			} else {
				_width += charWidth(s.substring(_a, _a + 1));
			}
		}
		return _width;
	}

        /**
         * Acts only after beginDraw has set partialPending, and holds DrawLock.lock so it cannot
         * interleave with beginDraw's setup.
         */
        public void flushPartial() {
                if (!partialPending) return;

                synchronized (DrawLock.lock) {
                        Canvas _canvas;
                        // The padding shrinks as scale grows: scale 2 gives 10 + (int)2.5 = 12.
                        // The rect extends one margin up and left but two margins down and right.
                        int _margin = 10 + (int)(5f / scale);
                        if (skipFrames > 0) {
                                --skipFrames;
                                _canvas = lockCanvas();
                        } else {
                                _canvas = lockCanvasRect(new Rect(dirtyLeft - _margin, dirtyTop - _margin, dirtyRight + _margin * 2, dirtyBottom + _margin * 2));
                        }

                        if (_canvas != null) {
                                _canvas.drawBitmap(sourceBuffer.bitmap, 0f, 0f, null );
                        }
                        // Cleared even when the lock failed, so a frame whose surface was
                        // unavailable is dropped rather than retried.
                        partialPending = false;

                        if (_canvas != null) {
                                unlockCanvas(_canvas);
                        }
                        lastFlushTime = System.currentTimeMillis();
                }
        }

        /**
         * Performs the same copy as flushPartial without taking DrawLock.lock. It ends the frame
         * begun by beginFullClear and also clears finishPending, which releases beginFullClear's
         * first wait.
         */
        public void flushFull() {
                if (!fullPending) return;

                Canvas _canvas;
                int _margin = 10 + (int)(5f / scale);
                if (skipFrames > 0) {
                        --skipFrames;
                        _canvas = lockCanvas();
                } else {
                        _canvas = lockCanvasRect(new Rect(dirtyLeft - _margin, dirtyTop - _margin, dirtyRight + _margin * 2, dirtyBottom + _margin * 2));
                }

                if (_canvas != null) {
                        _canvas.drawBitmap(sourceBuffer.bitmap, 0f, 0f, null );
                }
                fullPending = false;
                finishPending = false;

                if (_canvas != null) {
                        unlockCanvas(_canvas);
                }
        }

        /**
         * Clamps to the 240x240 logical screen, so x 200 with width 100 becomes width 40. The
         * stored values exclude the origin; the applied clip adds it.
         */
        public void setClip(int x, int y, int width, int height) {
        	if (x <= 0) x = 0;
        	if (x >= 240) x = 240;
        	if (y <= 0) y = 0;
        	if (y >= 240) y = 240;
        	if (width >= 240 - x) width = 240 - x;
        	if (height >= 240 - y) height = 240 - y;

        	clipLeft = x;
                clipTop = y;
                clipWidth = width;
                clipHeight = height;

        	clipTo(x + originX, y + originY, x + originX + width, y + originY + height);
	}

	public void drawBuffer(ScaledBuffer buffer, int x, int y) {
		drawBufferScaled(buffer, x, y, 100);
	}

	/**
	 * Inside this method, scale is the int percentage parameter, which hides the float
	 * display-scale field.
	 */
	public void drawBufferScaled(ScaledBuffer buffer, int x, int y, int scale) {
		int _x = x + originX;
                int _y = y + originY;
                // _origDivide halves a doubled source to its logical size; _origBaseSize doubles
                // an undoubled source when the target is doubled.
                int _origDivide = 1;
                int _origBaseSize = 1;
                if (buffer.doubled) {
                	_origDivide = 2;
                }
                Bitmap _mirror = buffer.bitmap;
                Matrix _matrix = new Matrix();

                // In a doubled target, a doubled source is copied pixel for pixel and an undoubled
                // one is stretched to twice its size.
                if (doubleScale) {
        		_x *= 2;
        		_y *= 2;

                        if (buffer.doubled) {
                                _origDivide = 1;
                        } else {
                                _origDivide = 1;
                                _origBaseSize = 2;
                        }
                }

                        // 双線形フィルタ殺す
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                       	         paint.setFilterBitmap(false);
                        }

                        boolean _transformed = true;
	        	switch (transformMode) {
       		        case modeNormal:
                        default:
                                // 何もしない
                                _transformed = false;
                                break;
                        case modeFlipHorizontal:
                                _matrix.postScale(-1f, 1f);
                                break;
	                case modeFlipVertical:
	                        _matrix.postScale(1f, -1f);
	                        break;
		        case modeRotate180:
	                        _matrix.postRotate(180f);
	                        break;
		        case modeRotate90:
	                        _matrix.postRotate(90f);
	                        break;
		        case modeRotateMinus90:
	                        _matrix.postRotate(-90f);
	                        break;
                        }

                // 変形時は変形済みの複製を描く
                if (_transformed) {
                        // A new transformed copy is made on every call. Rotating by 90 or -90
                        // swaps width and height, which is why the size math below reads the
                        // copy's size.
                        Bitmap _rotated = Bitmap.createBitmap(_mirror, 0, 0, _mirror.getWidth(), _mirror.getHeight(), _matrix, true);
                        if (!buffer.doubled && _origBaseSize != 2 && scale == 100) {
                                canvas.drawBitmap(_rotated, _x + offsetX, _y + offsetY, paint);
                        } else {
                                Rect _srcR = new Rect(0, 0, _rotated.getWidth(), _rotated.getHeight());
                                // The integer math runs left to right: a 31 px doubled copy at
                                // scale 150 gives 31 * 1 / 2 = 15, then 15 * 150 / 100 = 22.
                                RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + _rotated.getWidth() * _origBaseSize / _origDivide * scale / 100) + offsetX, (float)(_y + _rotated.getHeight() * _origBaseSize / _origDivide * scale / 100) + offsetY);
                                canvas.drawBitmap(_rotated, _srcR, _dstR, paint);
                        }
                        // The dirty size is logical; doubleScale can only be true in offscreen
                        // renderers, whose markDirty does nothing.
                        this.markDirty(_x + offsetX, _y + offsetY, _x + _rotated.getWidth() / _origDivide * scale / 100 + offsetX, _y + _rotated.getHeight() / _origDivide * scale / 100 + offsetY);
                        // The offsets apply to one draw only.
                        offsetX = 0;
                        offsetY = 0;
                        return;
                }

		if (scale == 100) {
                // A 64 px doubled source is drawn 32 wide; in a doubled target, a 32 px undoubled
                // source is drawn 64 wide.
                if (buffer.doubled || _origBaseSize == 2) {
                       	Rect _srcR = new Rect(0, 0, _mirror.getWidth(), _mirror.getHeight());
                       	RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + _mirror.getWidth() * _origBaseSize / _origDivide) + offsetX, (float)(_y + _mirror.getHeight() * _origBaseSize / _origDivide) + offsetY);
            		canvas.drawBitmap(_mirror, _srcR, _dstR, paint);
              	}
                else {
                	// サイズ変更なしの場合はそのまま描く
                	canvas.drawBitmap(_mirror, _x + offsetX, _y + offsetY, paint);
               	}
		}
		else {
                        Rect _srcR = new Rect(0, 0, _mirror.getWidth(), _mirror.getHeight());
                        RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + _mirror.getWidth() * _origBaseSize / _origDivide * scale / 100) + offsetX, (float)(_y + _mirror.getHeight() * _origBaseSize / _origDivide * scale / 100) + offsetY);
               		canvas.drawBitmap(_mirror, _srcR, _dstR, paint);
		}

       		// The dirty extent is the logical size times the percentage, so logical 32 at 150
       		// gives 48.
       		this.markDirty(_x + offsetX, _y + offsetY, _x + buffer.getLogicalWidth() * scale / 100 + offsetX, _y + buffer.getLogicalHeight() * scale / 100 + offsetY);
                offsetX = 0;
                offsetY = 0;
	}

	public void drawBufferRegion(ScaledBuffer buffer, int x, int y, int rectX, int rectY, int rectWidth, int rectHeight) {
		drawBufferRegionScaled(buffer, x, y, rectX, rectY, rectWidth, rectHeight, 100);
	}

	/**
	 * The rect values are logical coordinates inside the source; scale is the percentage parameter
	 * here too.
	 */
	public void drawBufferRegionScaled(ScaledBuffer buffer, int x, int y, int rectX, int rectY, int rectWidth, int rectHeight, int scale) {
		int _x = x + originX;
                int _y = y + originY;

                int _origDivide = 1;
                if (buffer.doubled) {
                        _origDivide = 2;
                }

		Bitmap _mirror = buffer.bitmap;

                // Converts the region to pixel coordinates of the doubled bitmap.
                if (buffer.doubled) {
        		rectX *= 2;
        		rectY *= 2;
        		rectWidth *= 2;
        		rectHeight *= 2;
        	}

        	Matrix _matrix = new Matrix();
	        // Trims the region at the bitmap's right and bottom edges. With a bitmap 100 wide,
	        // rectX 80 and rectWidth 40, the width becomes 20; an empty result draws nothing.
	        if (rectX + rectWidth > _mirror.getWidth()) {
        		rectWidth -= (rectX + rectWidth) - _mirror.getWidth();
        	}
                if (rectY + rectHeight > _mirror.getHeight()) {
                       	rectHeight -= (rectY + rectHeight) - _mirror.getHeight();
        	}
        	if (rectWidth <= 0 || rectHeight <= 0) return;

        	int _origBaseSize = 1;
                if (doubleScale) {
        		_x *= 2;
        		_y *= 2;

                        if (buffer.doubled) {
                                _origDivide = 1;
                        } else {
                                _origDivide = 1;
                                _origBaseSize = 2;
                        }
                }

        	Rect _srcR = new Rect(rectX, rectY, rectX + rectWidth, rectY + rectHeight);

                        // 双線形フィルタ殺す
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        	paint.setFilterBitmap(false);
                        }

                        boolean _transformed = true;
	        	switch (this.transformMode) {
       		        case modeNormal:
                        default:
                                // 何もしない
                                _transformed = false;
                                break;
                        case modeFlipHorizontal:
                                _matrix.postScale(-1f, 1f);
                                break;
	                case modeFlipVertical:
	                        _matrix.postScale(1f, -1f);
	                        break;
		        case modeRotate180:
	                        _matrix.postRotate(180f);
	                        break;
		        case modeRotate90:
	                        _matrix.postRotate(90f);
	                        break;
		        case modeRotateMinus90:
	                        _matrix.postRotate(-90f);
	                        break;
                        }

		// 変形時は切り出した範囲を変形して描く
		if (_transformed) {
        		// Bitmap.createBitmap rejects a negative x or y, so such regions are skipped when
        		// a transform is active.
        		if (rectX < 0 || rectY < 0) return;
                        // The cut-out region is transformed on its own, so _srcR no longer applies
                        // and the copy is drawn whole.
                        _mirror = Bitmap.createBitmap(_mirror, rectX, rectY, rectWidth, rectHeight, _matrix, true);

                        if (!buffer.doubled && _origBaseSize != 2 && scale == 100) {
                	        canvas.drawBitmap(_mirror, _x + offsetX, _y + offsetY, paint);
                        } else {
                                Rect _rotR = new Rect(0, 0, _mirror.getWidth(), _mirror.getHeight());
                                RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + _mirror.getWidth() * _origBaseSize / _origDivide * scale / 100) + offsetX, (float)(_y + _mirror.getHeight() * _origBaseSize / _origDivide * scale / 100) + offsetY);
                                canvas.drawBitmap(_mirror, _rotR, _dstR, paint);
                        }

               		this.markDirty(_x + offsetX, _y + offsetY, _x + _mirror.getWidth() / _origDivide * scale / 100 + offsetX, _y + _mirror.getHeight() / _origDivide * scale / 100 + offsetY);
                        offsetX = 0;
                        offsetY = 0;
                        return;
		}

		if (scale == 100) {
       	       		// A doubled source region of 20 logical units (40 px after doubling) is drawn
       	       		// 20 wide; in a doubled target, an undoubled 20 px region is drawn 40 wide.
       	       		RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + rectWidth * _origBaseSize / _origDivide) + offsetX, (float)(_y + rectHeight * _origBaseSize / _origDivide) + offsetY);
        		canvas.drawBitmap(_mirror, _srcR, _dstR, paint);

			this.markDirty(_x + offsetX, _y + offsetY, _x + rectWidth / _origDivide + offsetX, _y + rectHeight / _origDivide + offsetY);
			offsetX = 0;
			offsetY = 0;
		}
		else {
       	       		RectF _dstR = new RectF((float)_x + offsetX, (float)_y + offsetY, (float)(_x + rectWidth * _origBaseSize / _origDivide * scale / 100) + offsetX, (float)(_y + rectHeight * _origBaseSize / _origDivide * scale / 100) + offsetY);
        		canvas.drawBitmap(_mirror, _srcR, _dstR, paint);

			this.markDirty(_x + offsetX, _y + offsetY, _x + rectWidth * _origBaseSize / _origDivide * scale / 100 + offsetX, _y + rectHeight * _origBaseSize / _origDivide * scale / 100 + offsetY);
			offsetX = 0;
			offsetY = 0;
		}
	}

	/**
	 * Coordinates are doubled here before the origin is added, so the origin itself is not
	 * doubled.
	 */
	public void drawRectOutline(int x, int y, int width, int height) {
		if (this.doubleScale) {
			x *= 2;
			y *= 2;
			width *= 2;
			height *= 2;
		}

		int _x = x + originX;
		int _y = y + originY;

	        this.paint.setStyle( Paint.Style.STROKE );
       		// At scale 2, strokeOffset is 0.5, so x 10 gives a left edge of 11 - 0.5 - 0.5 = 10
       		// and a right edge of 10 + width.
       		_x += 1;
        	_y += 1;

                float strokeWidth = this.paint.getStrokeWidth();
        	// Stroke width and anti-aliasing change only for this rectangle and are put back
        	// afterwards; the style stays STROKE.
        	paint.setStrokeWidth(1);
        	paint.setAntiAlias(false);
		this.canvas.drawRect(new RectF((float)_x - strokeOffset - 0.5f, (float)_y - strokeOffset - 0.5f, (float)_x + width - 0.5f - strokeOffset, (float)_y + height - 0.5f - strokeOffset), this.paint);
        	paint.setAntiAlias(true);
        	paint.setStrokeWidth(strokeWidth);

       		this.markDirty(_x - strokeOffset, _y - strokeOffset, _x + width - strokeOffset, _y + height - strokeOffset);
	}

	/**
	 * y is the text baseline; unlike drawRectOutline, this method adds the origin before doubling.
	 */
	public void drawText(String s, int x, int y) {
		int _x = x + originX;
		int _y = y + originY;

		if (this.doubleScale) {
			_x *= 2;
			_y *= 2;
		}

                int _origBaseSize = 1;
		if (this.doubleScale) {
			_origBaseSize = 2;
		}

        	if (fullWidthSize == 24) {
        		// サイズ24のときは1ドット下げる
        		_y += 1;
        	}

        	int xpos = _x;
                this.paint.setStyle( Paint.Style.FILL );
		for (int _a = 0; _a < s.length(); _a++) {
			// ASCII characters use the reduced textSize and advance by asciiWidth. Other
			// characters use fullWidthSize and are centred in their charWidth cell, so a glyph
			// measuring 10 in a 12 cell is drawn 1 px to the right.
			if (s.charAt(_a) < 128) {
				// ASCII
				this.paint.setTextSize(textSize * _origBaseSize);
				this.canvas.drawText(s.substring(_a, _a + 1), xpos, _y, this.paint);
				xpos += asciiWidth * _origBaseSize;
			} else {
                                float _fontWidth = charWidth(s.substring(_a, _a + 1)) * _origBaseSize;
                                this.paint.setTextSize(fullWidthSize * _origBaseSize);
        			this.canvas.drawText(s.substring(_a, _a + 1), (float)xpos + (_fontWidth - paint.measureText(s.substring(_a, _a + 1))) / 2, _y, this.paint);
        			xpos += _fontWidth;
			}
		}
		// The paint ends at textSize rather than this value, because getDescent below sets it.
		this.paint.setTextSize(fullWidthSize);

                // The dirty top sits above the baseline: fullWidthSize 12 and descent 3 at
                // baseline 20 give a span from 11 to 23.
                int _fontYpos = _y - (this.getFullWidthSize() - this.getDescent()) * _origBaseSize;
                this.markDirty(_x, _fontYpos, xpos, _fontYpos + this.fullWidthSize);
	}

	/**
	 * Coordinates are doubled before the origin is added. strokeAdd widens the fill: at scale 2.5,
	 * a width of 10 covers 10.4 logical units, which is 26 screen pixels instead of 25.
	 */
	public void fillRect(int x, int y, int width, int height) {
		if (this.doubleScale) {
			x *= 2;
			y *= 2;
			width *= 2;
			height *= 2;
		}

		int _x = x + originX;
		int _y = y + originY;

		this.paint.setStyle( Paint.Style.FILL );
                paint.setAntiAlias(false);
                this.canvas.drawRect(new RectF((float)_x, (float)_y, (float)_x + width + strokeAdd, (float)_y + height + strokeAdd), this.paint);
                paint.setAntiAlias(true);

       		this.markDirty(_x, _y, _x + width + strokeAdd, _y + height + strokeAdd);

        }

        /**
         * Sets the paint's text size to textSize as a side effect; the descent is truncated to an
         * int.
         */
        public int getDescent() {
                this.paint.setTextSize(textSize);
                return((int)this.paint.getFontMetrics().descent);
        }

        public int getFullWidthSize() {
                return fullWidthSize;
        }

        public boolean isPartialPending() {
                return(partialPending);
        }

        public boolean isFullPending() {
                return(fullPending);
        }

        public boolean isPartialMode() {
                return(partialMode);
        }

        public void beginNormalDraw() {
                beginDraw(false);
        }

        /**
         * Starts a full-screen frame. It waits for finishPending, returns if a full frame is still
         * pending, then waits for any partial flush before claiming fullPending.
         */
        public void beginFullClear() {
                {
                        int _c = 0;
                        while (finishPending) {
                                try {
                                        Thread.sleep(30);
                                } catch (Exception e) {
                                }
                                _c++;
                                if (_c > 100) {
                                        Log.i("MyTrace","FAIL WAIT! AndWrap line:" + 315);
                                        break;
                                }
                        }
                }

                // If the first wait timed out, a pending full frame is left as it is, dirty
                // rectangle included.
                if (fullPending) return;

                {
                        int _c = 0;
                        while (partialPending) {
                                try {
                                        Thread.sleep(30);
                                } catch (Exception e) {
                                }
                                _c++;
                                if (_c > 100) {
                                        Log.i("MyTrace","FAIL WAIT! AndWrap line:" + 321);
                                        break;
                                }
                        }
                }
                // Set first, so that beginDraw and the offscreen constructor poll until flushFull
                // clears it.
                fullPending = true;
                // bufferWidth / scale is the bitmap's width in logical units, so this clip covers
                // every pixel.
                clipTo(0f, 0f, bufferWidth / scale, bufferHeight / scale);
                setTextSize(12);
                dirtyLeft = 9999;
                dirtyTop = 9999;
                dirtyRight = 0;
                dirtyBottom = 0;
        }

        /**
         * Returns without resetting anything while the last partial frame is unflushed, so later
         * draws add to that frame's dirty rectangle.
         */
        public void beginDraw(boolean doublePass) {
                if (partialPending) return;

                synchronized (DrawLock.lock) {
                        {
                                int _c = 0;
                                while (fullPending) {
                                        try {
                                                Thread.sleep(30);
                                        } catch (Exception e) {
                                        }
                                        _c++;
                                        if (_c > 100) {
                                                Log.i("MyTrace","FAIL WAIT! AndWrap line:" + 295);
                                                break;
                                        }
                                }
                        }
                        partialPending = true;
                        // doublePass clips to the whole bitmap and sets partialMode so markDirty
                        // does not clamp; otherwise the clip is the full 240x240 logical screen.
                        if (doublePass) {
                                clipTo(0f, 0f, bufferWidth / scale, bufferHeight / scale);
                        } else {
                                setClip(0, 0, 240, 240);
                        }
                        partialMode = doublePass;
                        dirtyLeft = 9999;
                        dirtyTop = 9999;
                        dirtyRight = 0;
                        dirtyBottom = 0;
                }
        }

        /**
         * Undoes suspend by reapplying the clip stored by setClip, which suspend leaves unchanged,
         * together with the saved text size.
         */
        public void restoreClip() {
                setClip(clipLeft, clipTop, clipWidth, clipHeight);
                this.setTextSize(savedTextSize);
                suspended = false;
        }

        /**
         * Copies the whole bitmap to the surface at once and neither reads nor changes the pending
         * flags or the dirty rectangle.
         */
        public void presentBuffer() {
                Canvas _canvas = lockCanvas();
                if (_canvas != null) {
                       _canvas.drawBitmap(sourceBuffer.bitmap, 0f, 0f, null );
                }
                if (_canvas != null) {
                        unlockCanvas(_canvas);
                }
        }

        /**
         * Opens the whole bitmap for drawing and stops markDirty's clip clamp until restoreClip.
         * The clip fields are left alone so restoreClip can reapply them.
         */
        public void suspend() {
                suspended = true;
                clipTo(0f, 0f, bufferWidth / scale, bufferHeight / scale);
                savedTextSize = fullWidthSize;
                this.setTextSize(12);
        }

        public void setColor(int color) {
                paint.setColor(color);
        }

        public void setTransformMode(int mode) {
                transformMode = mode;
        }

	/**
	 * fullWidthSize keeps the requested size for non-ASCII cells, while textSize may be lowered so
	 * ASCII glyphs fit half that width.
	 */
	public void setTextSize(int size) {
                if (size != 12) {
                        paint.setTextSize(size);

                        // 全角文字のサイズ
        	        this.textSize = size;
                        fullWidthSize = size;

                        // 半角文字のサイズ
                        asciiWidth = (int)this.paint.measureText("A");

                        // 半角文字のサイズを、textSize を調整することで調整する
                        for (int i = 0; i < 2; i++) {
                                // At most two steps of 2 points: for size 16, if "A" measures over
                                // 8 the size drops to 14, and after a second measure it can drop
                                // to 12.
                                if (asciiWidth > size / 2) {
                                        this.textSize -= 2;
                                        paint.setTextSize(textSize);
                                        asciiWidth = (int)this.paint.measureText("A");
                                } else break;
                        }
               	}
               	else {
                        // Size 12 follows a fixed rule: if "A" is 7 or wider at size 12, ASCII is
                        // drawn at 10, and the paint is then set back to 12.
                        paint.setTextSize(12);

        	        this.textSize = 12;
                        fullWidthSize = 12;
                        asciiWidth = (int)this.paint.measureText("A");

                        if (asciiWidth >= 7) {
                                paint.setTextSize(10);
                                this.textSize = 10;
                                asciiWidth = (int)this.paint.measureText("A");
                        }

                        paint.setTextSize(fullWidthSize);
                }
	}
}
