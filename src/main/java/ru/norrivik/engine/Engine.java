/*
 * Provides a static Java front over the native engine's entry points. Init, InitGraphics,
 * PauseGame, Render and Resize all take the m_sync lock, so they never overlap one another. The
 * input calls and InputDialogEvent run without the lock. Touch positions are converted from screen
 * to game coordinates before they reach native code. Terminate calls native Exit once and then
 * deletes the temporary folder.
 */
package ru.norrivik.engine;

import android.util.Log;
import android.view.MotionEvent;

import java.io.File;

public final class Engine 
{
	private static Object m_sync;
	
	static {
		m_sync = new Object();
	}
	
	/**
	 * After the first Terminate call sets this, later calls return early.
	 */
	static boolean isTerminating = false;	
	
	public static void init(String lang)
	{
		synchronized (m_sync) 
		{
			Engine.Init(lang);
		}
	}
	
	public static void initGraphics() 
	{
		synchronized (m_sync) 
		{
			Engine.InitGraphics();
		}
	}
	
	public static void processInputDialogEvent(int button, String result) {
		InputDialogEvent(button, result);
	}
	
	public static void pauseGame()
	{
		synchronized (m_sync) 
		{
			Engine.PauseGame();
		}
	}
	
	public static void processKeyDownEvent( int Char )
	{
		KeyDownEvent( Char );
	}
	
	public static void processCharEvent( int Char )
	{
		CharEvent( Char );
	}
	
	public static void processMouseEvent(MotionEvent event) 
	{
		EngineActivity me = EngineActivity.getInstance();
		// Convert screen coordinates into game coordinates
		final float x = (event.getX() - me.getDisplaceX()) / me.getScale(); 
		final float y = (event.getY() - me.getDisplaceY()) / me.getScale();
		// Actions other than move, up and down, such as cancel, are ignored.
		switch(event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			MouseMove(x, y);
	    	break;
	    case MotionEvent.ACTION_UP:
			MouseUp(x, y);
	    	break; 
	    case MotionEvent.ACTION_DOWN:
			MouseDown(x, y);
	    	break;
		}
	}
	
	public static int render()
	{
		synchronized (m_sync) {
			return Render();
		}
	}
	
	public static void resize(int x, int y)
	{
		synchronized (m_sync) {
			Engine.Resize(x,y);
		}
	}
	
	private native static void Init(String lang);
	
	private native static void InitGraphics();
	
	private native static void InputDialogEvent(int button, String result);
	
	private native static void PauseGame();
	
	private native static void KeyDownEvent( int Char );
	
	private native static void CharEvent( int Char );
	
	private native static void MouseMove(float x, float y);
	
	private native static void MouseDown(float x, float y);
	
	private native static void MouseUp(float x, float y);
	
	private native static int Render();
	
	private native static void Resize(int x, int y);
	
	private native static void Exit();

	
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            // Recursion is depth-first and stops at the first child that fails to delete,
	            // leaving the remaining entries in place.
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	public static void Terminate()
	{		
		try 
		{
			// This return is inside the try, so repeated calls also skip the temp-folder deletion
			// below.
			if (isTerminating)
				return;
			
			isTerminating = true;
			
			Exit();
		}
		catch(Exception ex)
		{
			final String msg = "Exception: " + ex.getMessage();			
			Log.e("java", msg);	
			// If Exit throws, the activity is terminated here, and deletion of the temp folder is
			// still attempted afterwards.
			EngineActivity.getInstance().terminate();
		}
		
		try
		{
			File dir = new File(EngineActivity.getTmpFolder());
			deleteDir(dir);			
		}
		catch(Exception ex)
		{
			final String msg = "Exception: " + ex.getMessage();			
			Log.e("java", msg);	
			EngineActivity.getInstance().terminate();
		}		
	}
}
