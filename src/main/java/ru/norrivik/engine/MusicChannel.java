/*
 * Plays one music file on a MediaPlayer and picks the source by path. Paths starting with "raw"
 * are opened as asset descriptors, and any other path is resolved through ExtractedFilesManager to
 * a file on disk. The pause, play, seek and volume methods update the Channel base first and then
 * the player. free releases the player and leaves isValid false.
 */
package ru.norrivik.engine;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;

/**
 * Music channel backed by its own MediaPlayer. The player is prepared synchronously in the
 * constructor and registered with SoundManager so pauseAll and volume changes reach it. If it
 * cannot be prepared, the player is released and the constructor throws.
 */
public class MusicChannel extends Channel {
	
	private MediaPlayer mp;

	public MusicChannel(final String soundFileName, float volume, boolean loop) {
		super (soundFileName, eVoiceGroup.MUSICS, volume, loop);
		mp = new MediaPlayer();
		
		Log.d("java", "new MusicChannel " + soundFileName + " v=" + volume);
		try {
	        if(!soundFileName.startsWith("raw"))
	        {
				String fn = ExtractedFilesManager.getInstance().getFile(soundFileName);
	        	Log.v("engine", "Extracted file = " + fn);
	            FileInputStream fileInputStream = new FileInputStream(fn);
	            try {
	            	// The descriptor is closed in finally only after setDataSource has returned,
	            	// once the player has taken the source.
	            	mp.setDataSource(fileInputStream.getFD());
	            } finally {
	            	fileInputStream.close();
	            }
	        }
	        else
	        {
	        	AssetFileDescriptor afd = EngineActivity.getAssetManager().openFd(soundFileName);
	        	try {
	    			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        	} finally {
	    			afd.close();
	        	}
	        }
	        mp.setLooping(loop);
	        
	        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
	        // Volume is on a 0–100 scale, so 50 gives gain 0.5 on both sides. streamVolume is only
	        // logged.
	        float gain = volume / 100.0f;
	        Log.v("java", "streamVolume = " + streamVolume + " gain=" + gain);
	        mp.setVolume(gain, gain);
	        mp.prepare();
    		
    		SoundManager.getInstance().registerMusicChannel(this);
		} catch(Exception e) {
            Log.e("java", e.getMessage());
			e.printStackTrace();
			// Released before rethrowing because no channel reaches the caller to be freed.
			// Registration at the end of the try has not happened yet.
			mp.release();
			throw new RuntimeException(e);
		}			
		
		
	}

	@Override
	public void free() {
		super.free();
		mp.release();
		mp = null;
		SoundManager.getInstance().unregisterMusicChannel(this);
	}

	@Override
	public boolean isPlaying() {
		return mp.isPlaying();
	}

	@Override
	public boolean isValid() {
		return mp!=null;
	}

	@Override
	public void pause() {
		super.pause();
		
	    mp.pause();
	}

	@Override
	public void play() {
		super.play();
		Log.d("java", "play");		
        
		mp.start();
	}

	@Override
	public void setPosition(int pos) {
		super.setPosition(pos);
		
		mp.seekTo(pos);
	}

	@Override
	public void setVolume(float volume) {
		super.setVolume(volume);
		Log.d("java", "setVolume " + volume);
		float gain = volume / 100.0f;
		mp.setVolume(gain, gain);
	}

}
