/*
 * Creates and tracks audio channels. createChannel adds the data folder to the path and builds a
 * channel, and music channels register themselves here so pauseAll, resumeAll and the volume
 * setters can walk the lists. initSounds has to run first, because getAudioManager returns null
 * until then; without it the MusicChannel constructor fails and createChannel returns null.
 * playSoundImmediately works apart from the lists and plays a file once on its own MediaPlayer
 * that releases itself when done.
 */
package ru.norrivik.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;

/**
 * Eager singleton holding the context, one SoundPool, the AudioManager and the registered music
 * and sound channels.
 */
public class SoundManager {

    private static SoundManager mInstance = new SoundManager();
    private Context mContext;
    private SoundPool mSoundPool;
    private AudioManager mAudioManager;
	ArrayList<MusicChannel> m_musics  = new ArrayList<MusicChannel>();
	ArrayList<SoundChannel> m_sounds  = new ArrayList<SoundChannel>();

	/**
	 * Group 1 creates a SoundChannel, and any other group creates a MusicChannel. Null is returned
	 * if a constructor throws, as both do when the file cannot be loaded.
	 */
	public static Channel createChannel(final String soundFileName, int group, float volume, boolean loop) {	    	
    	// The data folder is added before the channel is built, so each channel's "raw" prefix
    	// check sees the combined path.
    	String fn = EngineActivity.getDataFolder() + soundFileName;
    	Log.d("java", "createChannel " + fn + " group=" + group);
    	Channel s = null;
        try {
    		if(group == 1)
    			s = new SoundChannel(fn, volume, loop);
    		else
    			s = new MusicChannel(fn, volume, loop);
    		
    		Log.d("java", "createChannel " + fn + " group=" + group + "created");
        } catch(Exception e) {
			Log.e("java", e.getLocalizedMessage());
			e.printStackTrace();
			return null;
        }

        	
		return s;
	}

	/**
	 * c must be non-null; a null from a failed createChannel would throw here.
	 */
	public static void freeChannel(Channel c) {
		c.free();		
	}
	
	public static AudioManager getAudioManager() {
		SoundManager sm = getInstance();
		return sm.mAudioManager;
	}

	public static SoundManager getInstance() {
		return mInstance;
	}
	
	public static SoundPool getSoundPool() {
		SoundManager sm = getInstance();
		return sm.mSoundPool;
	}
	
	public static void playSoundImmediately(final String soundFileName) {
    	final String fn = EngineActivity.getDataFolder() + soundFileName;
    	Log.d("java", "playSoundImmediately " + fn);
    	final MediaPlayer mp = new MediaPlayer();
        try {
        	// Same source rule as MusicChannel. A full path starting with "raw" opens an asset
        	// descriptor; otherwise the extracted file path is given to the player by name.
        	if(!fn.startsWith("raw"))
	        {
				String extractedFn = ExtractedFilesManager.getInstance().getFile(fn);
	        	Log.v("engine", "Extracted file = " + extractedFn);
				mp.setDataSource(extractedFn);
	        }
	        else
	        {
	        	AssetFileDescriptor afd = EngineActivity.getAssetManager().openFd(fn);
	    		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	    		afd.close();
	        }
       
        	// Releases the player once playback ends. If releasing throws, the activity is
        	// terminated.
        	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {   
        	    public void onCompletion(MediaPlayer mp) {  
        	    	try {
        	    		Log.d("engine", "onCompletion " + fn);
						mp.release();
					} catch (Exception e) {
			            Log.e("java", e.getMessage());
						e.printStackTrace();
						EngineActivity.getInstance().terminate();
					}
        	    }            	    
        	});
        	mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {           	    
    	    	public boolean onError(MediaPlayer mp, int what, int extra) {  
    	    		Log.e("java", "error playing sound " + fn + "  " + what + "  " + extra);
    	    		// Returning false makes MediaPlayer call the completion listener, so the
    	    		// player is released after playback errors too.
    	    		return false;
    	    	}
        	});        	
        	
        	mp.prepare();
			int streamVolume = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			mp.setVolume(streamVolume, streamVolume);
        	mp.start();
		} catch(Exception e) {
            Log.e("java", e.getMessage());
			e.printStackTrace();
			// On any failure before start, the player is released here, nothing plays, and the
			// exception is not passed on.
			mp.release();
		}		
		
	}
	
	public static void setMusicVolume(int volume) {
		SoundManager sm = getInstance();
		sm.setMusicVolumeInternal(volume);
	}
	
	public static void setSoundVolume(int volume) {
		SoundManager sm = getInstance();
		sm.setSoundVolumeInternal(volume);
	}
    
	private SoundManager () {
	}
	
	/**
	 * Keeps the newest context but creates the SoundPool (20 streams on the music stream) and the
	 * AudioManager only once. Each new EngineGLSurfaceView calls this again and reuses them.
	 */
	public void initSounds(Context theContext) {
	    if(mContext != theContext)
	        mContext = theContext;	    

	    if(mSoundPool == null) {
	    	mSoundPool = new SoundPool(20,AudioManager.STREAM_MUSIC,0);
	    }	    

	    if(mAudioManager == null) {
	    	mAudioManager= (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	    }
    }
	
	public void pauseAll() {
		
		// pause leaves channels registered, so resumeAll later calls play on the same channels.
		for(int i=m_musics.size() - 1; i>=0;i --)
		{
			MusicChannel c = m_musics.get(i);
			c.pause();
		}
	}
	
	public void registerMusicChannel(MusicChannel musicChannel) {
		// The contains check keeps each channel in the list once, so a repeated register does not
		// apply pause or volume twice.
		if(!m_musics.contains(musicChannel))
			m_musics.add(musicChannel);
	}
	
	public void registerSoundChannel(SoundChannel soundChannel) {
		if(!m_sounds.contains(soundChannel))
			m_sounds.add(soundChannel);
	}
	
	public void resumeAll() {		
		for(int i=m_musics.size() - 1; i>=0; i --)
		{
			MusicChannel c = m_musics.get(i);
			c.play();
		}
	}
	
	protected void setMusicVolumeInternal(int volume) {
		// The 0–100 value goes to each channel unchanged, and MusicChannel divides it by 100 to
		// get the gain.
		for(int i=m_musics.size() - 1; i>=0; i --) {
			MusicChannel c = m_musics.get(i);
			c.setVolume(volume);
		}
	}
	
	protected void setSoundVolumeInternal(int volume) {
		for(int i=m_sounds.size() - 1; i>=0; i --) {
			SoundChannel c = m_sounds.get(i);
			c.setVolume(volume);
		}
	}

	public void unregisterMusicChannel(MusicChannel musicChannel) {
		// Removing a channel that was never registered does nothing.
		m_musics.remove(musicChannel);
	}

	public void unregisterSoundChannel(SoundChannel soundChannel) {
		m_sounds.remove(soundChannel);
	}
}
