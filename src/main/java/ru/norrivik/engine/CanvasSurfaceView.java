package ru.norrivik.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Puts a Renderer on screen without GL. While the surface exists a thread draws frames: it locks
 * the holder's canvas, lets the renderer draw into it and posts it. Surface size changes go to
 * the renderer's sizeChanged.
 */
public class CanvasSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		void drawFrame(Canvas canvas);
		void sizeChanged(int width, int height);
	}

	private Renderer mRenderer;
	private Thread mThread;
	private volatile boolean mRunning;

	public CanvasSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setRenderer(Renderer renderer) {
		mRenderer = renderer;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("canvas", "surfaceCreated");
		mRunning = true;
		mThread = new Thread(new Runnable() {
			public void run() {
				while (mRunning) {
					SurfaceHolder holder = getHolder();
					Canvas canvas = holder.lockCanvas();
					if (canvas == null)
						continue;
					try {
						mRenderer.drawFrame(canvas);
					} finally {
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}, "canvas");
		mThread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mRenderer.sizeChanged(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("canvas", "surfaceDestroyed");
		mRunning = false;
		try {
			mThread.join();
		} catch (InterruptedException ex) {
			Log.e("canvas", "" + ex.getMessage());
		}
	}
}
