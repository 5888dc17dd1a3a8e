/*
 * Queues touch and key input from the UI thread and replays it on the render thread, once per
 * frame, before the native engine renders. drawFrame holds the frame's canvas and shares it with
 * the activity only while it runs. drawBitmap therefore works only during a drawFrame call,
 * because mCanvas is null outside it. mTotalDrawBitmap counts the drawBitmap calls made in the
 * current frame, and mTotal accumulates the milliseconds spent in them across frames.
 */
package ru.norrivik.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CanvasRenderer implements CanvasSurfaceView.Renderer {
		
	public long mTotal;
	public long mTotalDrawBitmap;
	
	private Canvas mCanvas;
	private final ArrayList<Integer> keyEvents = new ArrayList<Integer>(10);
	private final ArrayList<MotionEvent> mouseEvents = new ArrayList<MotionEvent>(20);
	int mWidth;
	int mHeight;
	
	private final Rect mDstRect = new Rect();
	private final Rect mSrcRect = new Rect();
	
	private final Paint mPaint = new Paint();

	// interface functions
	public void addMotionEvent(MotionEvent event) {
		
		synchronized (mouseEvents) {
			// The event is copied with obtain because the caller's event may be recycled after its
			// dispatch returns.
			mouseEvents.add(MotionEvent.obtain(event));
		}
	}
	
	public void addKeyPressed(int keyCode) {
		synchronized(keyEvents) {
			keyEvents.add(keyCode);
		}
	}
	
	/**
	 * Only stores the size and rescales nothing.
	 */
	public void sizeChanged(int width, int height) {
		mWidth = width;
		mHeight = height;
		Log.i("canvas", "sizeChanged(" + width + ", " + height + ")");

	}
	
	
	public void drawBitmap(Bitmap bitmap, int srcRectX, int srcRectY,
			int srcRectXr, int srcRectYb, int dstRectX, int dstRectY,
			int dstRectXr, int dstRectYb, float a, float r, float g, float b,
			float rot_angle, boolean inverted_x, boolean inverted_y) {
		
		mTotalDrawBitmap += 1;
		
		long t = SystemClock.uptimeMillis();

		mSrcRect.set(srcRectX,srcRectY,srcRectXr,srcRectYb);
		// The bitmap is scaled to the destination rectangle given.
		mDstRect.set(dstRectX,dstRectY,dstRectXr,dstRectYb);

		// Without a bitmap a rectangle filled with the given color is drawn
		if (bitmap == null) {
			// mPaint is shared with bitmap draws, so its colour and style are restored after the
			// fill.
			final int color = mPaint.getColor();
			final Paint.Style style_saved = mPaint.getStyle();
			// Channels are packed as ARGB. For example, a=1, r=1, g=0.5, b=0 gives 255<<24 |
			// 255<<16 | 127<<8 | 0 = 0xFFFF7F00. Values outside 0..1 spill into the neighbouring
			// channels.
			mPaint.setColor((int)(255 * a) << 24 | (int)(255 * r) << 16 | (int)(255 * g) << 8
					| (int)(255 * b));
			mPaint.setStyle(Paint.Style.FILL);
			
			mCanvas.drawRect(mDstRect, mPaint);
			mPaint.setStyle(style_saved);
			mPaint.setColor(color);

			// After the subtraction t holds minus the elapsed time, so mTotal -= t adds the
			// elapsed milliseconds.
			t -= SystemClock.uptimeMillis();
			mTotal -= t;
			return;
		}
		
		boolean undo_transformation = false;
		
		if (inverted_x || inverted_y) {			
			mCanvas.save();
			undo_transformation = true;
			
			mCanvas.scale(inverted_x ? -1 : 1, inverted_y ? -1 : 1);
			
			// Shift back so that the mirrored bitmap lands on the destination rectangle
			float dx = inverted_x ? ( -mDstRect.width() - (mDstRect.left << 1)) : 0;
			float dy = inverted_y ? ( -mDstRect.height() - (mDstRect.top << 1)) : 0;
			
			// With left 10 and width 20, dx is -40, so a point x ends at 40 - x. That maps 10 to
			// 30 and 30 to 10, the same rectangle mirrored.
			mCanvas.translate(dx, dy);
		} 
		
		mCanvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
		
		if (undo_transformation)
		{			
			// Restoring the saved matrix keeps the mirror from affecting later draws in the frame.
			mCanvas.restore();
		}	

		t -= SystemClock.uptimeMillis();
		mTotal -= t;
	} 

	public void drawFrame(Canvas canvas) {
		
		mTotalDrawBitmap = 0;

		mCanvas = canvas;
		try {
			
			EngineActivity parent = EngineActivity.getInstance();
			// The canvas is published to the activity only for this frame, and the finally block
			// always clears it again.
			parent.setCanvas(canvas);
			
			synchronized (mouseEvents) {
				if (!mouseEvents.isEmpty()) {
					final int sz = mouseEvents.size();
					for (int i = 0; i < sz; i++) {
						MotionEvent me = mouseEvents.get(i);
						Engine.processMouseEvent(me);
					}
					// Clearing inside the lock means events added while the queue is being drained
					// wait and are not lost.
					mouseEvents.clear();
				}
			}
			
			synchronized (keyEvents) {
				if (!keyEvents.isEmpty()) {
					final int sz = keyEvents.size();
					for (int i = 0; i < sz; i++) {
						Engine.processKeyDownEvent(keyEvents.get(i));
					}
					keyEvents.clear();
				}
			}
			
			int res = Engine.render();
			// A render result of 1 finishes the activity, and any other value just continues.
			switch(res) {
				case 1: 
					parent.finish();
					break;
			}
			
		} catch (Exception ex) {
			// A failing frame is logged and dropped, and the finally block still clears the
			// canvas.
			Log.v("error", "exception:" + ex.getMessage());
		}
		finally {
			EngineActivity parent = EngineActivity.getInstance();

			parent.setCanvas(null);
			mCanvas = null;
		}
	}
}
