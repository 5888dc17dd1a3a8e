/*
 * Drives the engine from the GL thread. UI-thread callers append touch, key, character and
 * input-dialog events to four locked lists, and each onDrawFrame in the Render state dispatches
 * and clears them before calling Engine.render. The state in mState gates drawing: Pause skips
 * frames, ResumeSound turns into Render on the next frame, and Stop calls Engine.Terminate.
 * onSurfaceChanged runs Engine.init after each resume, records the surface size and builds the
 * projection, while onConfigChanged only flags the projection for a rebuild on the next frame.
 */
package ru.norrivik.engine;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineRenderer 
	implements GLSurfaceView.Renderer {
	
	
	private static EngineRenderer mInstance = null;
	/**
	 * Lazily creates the shared renderer. The constructor also stores itself in mInstance, so an
	 * instance built directly, for example by a subclass, becomes the one returned here.
	 */
	public static EngineRenderer getInstance ()
	{
		if (mInstance == null)
			mInstance = new EngineRenderer();
		
		return mInstance;
		
	}	
	
	protected EngineRenderer () {
		mInstance = this;
	}	
	
	
	   /**
	    * Reads and logs one pending GL error code without throwing, so drawing goes on after an
	    * error.
	    */
	   public static void checkGlError(GL10 gl) {
	       int error = gl.glGetError();
	       
	       if (error != GL10.GL_NO_ERROR)
	           Log.e("gl", "glError = " + error);
	   }	   	
	
	/**
	 * Static, so it spans renderer instances. onResume clears it, so the next onSurfaceChanged
	 * calls Engine.init again with the current locale language.
	 */
	private static boolean initialized = false;
	
	public enum EState {
		Render, 
		Pause,
		Stop,
		ResumeSound,
	}
	
	private EState mState = EState.Render;
	/**
	 * Starts true, so the first drawn frame also rebuilds the projection. onConfigChanged sets it
	 * and onDrawFrame clears it after initGl.
	 */
	private boolean mReinitGl = true;
	/**
	 * Surface size in pixels from the last onSurfaceChanged. initGl uses it for the viewport and
	 * ortho bounds, so it is 0 until that call.
	 */
	private int mW;
	private int mH;
	
    private final ArrayList<Integer> keyEvents = new ArrayList<Integer>(10);
    private final ArrayList<Integer> charEvents = new ArrayList<Integer>(10);
    
    public void addKeyPressed (int event) {
    	synchronized(keyEvents) {
    		keyEvents.add(event);
    	}
    }
    
    public void addCharPressed (int event) {
    	synchronized(charEvents) {
    		charEvents.add(event);
    	}
    }
	
	public static class InputDialogEvent {		
		private int result;
		private String text;
		
		public int getResult() {
			return result;
		}
		public void setResult(int result) {
			this.result = result;
		}
		
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		
		public InputDialogEvent(int result, String text) {
			super();
			this.result = result;
			this.text = text;
		}		
	}
	
	private final ArrayList<InputDialogEvent> textEvents = new ArrayList<InputDialogEvent>(10);
	
    public void addInputEvent (InputDialogEvent event) {
    	synchronized(textEvents) {
    		textEvents.add(event);
    	}
    }	
	
    private final ArrayList<MotionEvent> mouseEvents = new ArrayList<MotionEvent>(20);    
    
    /**
     * Queues a copy made by MotionEvent.obtain, because the framework may reuse the passed event
     * once onTouchEvent returns.
     */
    public void addMotionEvent (final MotionEvent event) {
    	synchronized(mouseEvents) {
	    	mouseEvents.add(MotionEvent.obtain(event));
    	}
    }
    
	/**
	 * Builds a pixel-space orthographic projection with y growing downward (top 0, bottom mH) and
	 * depth -8000 to 8000. The activity's translation is then applied before its uniform scale, so
	 * a point (x, y) lands at (dispX + scale·x, dispY + scale·y). Example: displacement (40, 0)
	 * and scale 0.5 put (800, 600) at pixel (440, 300).
	 */
	public void initGl(GL10 gl, EngineActivity activity) {
		float  dispX = activity.getDisplaceX();
		float  dispY = activity.getDisplaceY();
		
		gl.glViewport(0, 0, mW, mH);
		checkGlError(gl);	    
	    
        gl.glMatrixMode(GL10.GL_PROJECTION);
		checkGlError(gl);		
		
        gl.glLoadIdentity();
        checkGlError(gl);   
        
        gl.glOrthof(0, mW, mH, 0, -8000, 8000);
        
		checkGlError(gl);
        
        if((dispX!=0) || (dispY!=0))
        	gl.glTranslatef(dispX, dispY, 0);
        
        if(activity.getScale() != 1.0f) {
        	float scale = activity.getScale();
        	gl.glScalef(scale, scale, 1);
        }
        
        // Modelview is reset and left as the current matrix, so later drawing starts from
        // identity.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);        
		checkGlError(gl);       
		
	}

	public void onConfigChanged(Configuration cfg) {
		mReinitGl = true;		
	}

	public void onDrawFrame(GL10 gl) {
		
		// Paused frames draw nothing and dispatch nothing, so queued input builds up until the
		// state leaves Pause.
		if(getState() == EState.Pause)
		{
			return;
		}
		
		if(getState() == EState.ResumeSound)
		{
			// onResume and onSurfaceChanged set ResumeSound; it becomes Render here, so the rest
			// of this frame renders.
			setState(EState.Render);
		}

		// initGl needs mW and mH from onSurfaceChanged, and the activity singleton supplies
		// displacement and scale.
		if(mReinitGl) {
			EngineActivity activity = EngineActivity.getInstance();
			initGl(gl, activity);
			mReinitGl = false;
		}

		try {
			switch(getState()) {
			case Render:
                // Each lock is held while its batch is dispatched, so UI-thread producers wait
                // until the batch is done. Order is kept within a queue but not across queues.
                // A batch is cleared even when an event throws, so it is not dispatched again.
                synchronized(mouseEvents)
                {
	                if(!mouseEvents.isEmpty())
	                {
	                	int sz = mouseEvents.size();
	                	try {
	            			for(int i=0;i<sz;i++)
	                		{
	                			MotionEvent me = mouseEvents.get(i);
	                			Engine.processMouseEvent(me);
	                		}
	                	} finally {
	                		mouseEvents.clear();
	                	}
	                }
                }
                synchronized(keyEvents)
                {
	                if(!keyEvents.isEmpty())
	                {
	                	int sz = keyEvents.size();
	                	try {
	                		for(int i=0;i<sz;i++)
	                		{
	                			Integer q = keyEvents.get(i);
	                			
	                			Engine.processKeyDownEvent(q.intValue());
	                		}
	                	} finally {
	                		keyEvents.clear();
	                	}
	                }
                }
                synchronized(charEvents)
                {
	                if(!charEvents.isEmpty())
	                {
	                	int sz = charEvents.size();
	                	try {
	                		for(int i=0;i<sz;i++)
	                		{
	                			Integer q = charEvents.get(i);
	                			
	                			Engine.processCharEvent (q.intValue());
	                		}
	                	} finally {
	                		charEvents.clear();
	                	}
	                }
                }
                
                synchronized(textEvents)
                {
	                if(!textEvents.isEmpty())
	                {
	                	int sz = textEvents.size();
	                	try {
	                		for(int i=0;i<sz;i++)
	                		{
	                			Engine.processInputDialogEvent (textEvents.get(i).getResult(),
	                					textEvents.get(i).getText()
	                			);
	                		}
	                	} finally {
	                		textEvents.clear();
	                	}
	                }
                }                
				
				// 1 - terminate the activity, 2 - pause rendering
				int res = Engine.render();
				// Codes other than 1 and 2 keep rendering. After 2, later frames return early
				// until onResume or onSurfaceChanged sets ResumeSound.
				switch(res) {
				case 0:
					break;
				case 1:
					EngineActivity.getInstance().terminate();
					break;
				case 2:
					setState(EState.Pause);
					break;
				default:
					break;
				}				
				break;											
			    // The state is not changed here, so Engine.Terminate is called on each frame while
			    // it stays Stop.
			    case Stop:
					Engine.Terminate();
			    	break;
				default:
					break;
			}
		} catch (Exception e) {
			Log.v("error", "exception:" + e.getMessage());
		}
				
		
	}

	/**
	 * Runs after GLSurfaceView.onPause. It sets Pause first, so frames stop dispatching, then
	 * pauses every registered music channel and the engine.
	 */
	public void onPause() {
		setState(EState.Pause);
		SoundManager sm = SoundManager.getInstance();
		if (sm != null)
			sm.pauseAll();		
		
		Engine.pauseGame();
	}

	/**
	 * Marks ResumeSound so the next frame renders, and clears initialized so the next
	 * onSurfaceChanged calls Engine.init again.
	 */
	public void onResume() {
		setState(EState.ResumeSound);
		
		initialized = false;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		Log.i("java", "onSurfaceChanged (" + w + ", "+h+")\n");
		
		EngineActivity activity = EngineActivity.getInstance();
		
		if (!initialized) {
			Resources res = activity.getResources();
			
			String language = res.getConfiguration().locale.getLanguage();
			Engine.init(language);
		}
		
		// Graphics are initialized on every surface change, while Engine.init runs only when
		// initialized is false.
		Engine.initGraphics();
		
		initialized = true;
		
    	// Engine.resize gets the activity's resolution, which can differ from the surface size w
    	// by h used for the viewport. initGl runs here directly, and mReinitGl is left unchanged.
    	EngineActivity.Resolution r = activity.getResolution();
		Log.i("java", "Resize (" + r.X + ", " + r.Y + ")\n");
        Engine.resize(r.X, r.Y);        
        mW = w;
        mH = h;
        initGl(gl, activity);
        setState(EState.ResumeSound);

	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("engine", "render: onSurfaceCreated");
	}
	
	public void onSurfaceLost() {
        Log.v("engine", "render: onSurfaceLost");
	}

	public boolean isPaused() {
		return mState == EState.Pause;
	}

	public void setState(EState mState) {
		this.mState = mState;
	}

	public EState getState() {
		return mState;
	}

}
