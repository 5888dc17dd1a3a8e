/*
 * Hosts the singleton EngineRenderer on a continuously redrawn GL surface and passes pause, resume
 * and touch input to it. Construction also hands the context to the shared SoundManager.
 */
package ru.norrivik.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class EngineGLSurfaceView extends GLSurfaceView  {
	
	EngineRenderer mRenderer;

	public EngineGLSurfaceView(Context context) {
		super(context);
		
		setEGLConfigChooser(false);
		mRenderer = EngineRenderer.getInstance();
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);		
		
		SoundManager sm = SoundManager.getInstance();
	    sm.initSounds(context);
	}
	
	public EngineRenderer getRenderer () {
		return mRenderer;
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public void onPause() {
		Log.v("java", "onPause");
		super.onPause();
		mRenderer.onPause();
		
	}
	
	@Override
	public void onResume() {
		Log.v("java","onResume");
		super.onResume();
		mRenderer.onResume();
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	mRenderer.addMotionEvent(event);
    	return true;
    }
    
}
