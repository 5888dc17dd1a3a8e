package ru.norrivik.engine;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.util.Log;

/**
 * Sound-effect channel on SoundManager's SoundPool. The sound is loaded in the constructor and the
 * channel is registered with SoundManager so sound volume changes reach it. If the sound cannot
 * be loaded, the constructor throws.
 */
public class SoundChannel extends Channel {

	private SoundPool mPool;
	private int mSoundId;
	private int mStreamId;
	private boolean mPlaying;

	public SoundChannel(final String soundFileName, float volume, boolean loop) {
		super(soundFileName, eVoiceGroup.SOUNDS, volume, loop);

		Log.d("java", "new SoundChannel " + soundFileName + " v=" + volume);
		mPool = SoundManager.getSoundPool();
		try {
			// Names starting with "raw" are loaded from assets, others from an extracted file.
			if(!soundFileName.startsWith("raw"))
			{
				String fn = ExtractedFilesManager.getInstance().getFile(soundFileName);
				Log.v("engine", "Extracted file = " + fn);
				mSoundId = mPool.load(fn, 1);
			}
			else
			{
				AssetFileDescriptor afd = EngineActivity.getAssetManager().openFd(soundFileName);
				try {
					mSoundId = mPool.load(afd, 1);
				} finally {
					afd.close();
				}
			}

			SoundManager.getInstance().registerSoundChannel(this);
		} catch(Exception e) {
			Log.e("java", "" + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * After free, isValid returns false, and the other methods must not be called.
	 */
	@Override
	public void free() {
		super.free();
		mPool.stop(mStreamId);
		mPool.unload(mSoundId);
		mPool = null;
		mPlaying = false;
		SoundManager.getInstance().unregisterSoundChannel(this);
	}

	/**
	 * SoundPool cannot tell when a sound ends, so a started sound counts as playing until it is
	 * paused or freed.
	 */
	@Override
	public boolean isPlaying() {
		return mPlaying;
	}

	@Override
	public boolean isValid() {
		return mPool != null;
	}

	@Override
	public void pause() {
		super.pause();

		mPool.pause(mStreamId);
		mPlaying = false;
	}

	@Override
	public void play() {
		super.play();
		Log.d("java", "play");

		if (mStreamId != 0 && !mPlaying)
		{
			mPool.resume(mStreamId);
		}
		else
		{
			float gain = getVolume() / 100.0f;
			mStreamId = mPool.play(mSoundId, gain, gain, 1, isLoop() ? -1 : 0, 1.0f);
		}
		mPlaying = mStreamId != 0;
	}

	@Override
	public void setVolume(float volume) {
		super.setVolume(volume);
		Log.d("java", "setVolume " + volume);
		float gain = volume / 100.0f;
		mPool.setVolume(mStreamId, gain, gain);
	}
}
