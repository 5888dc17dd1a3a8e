/*
 * Holds the settings of one audio channel: file name, voice group, volume and loop flag. The
 * playback methods here do nothing, and isPlaying and isValid always return false.
 */
package ru.norrivik.engine;

/**
 * Contains information about a channel
 */
public class Channel {
	
	public enum eVoiceGroup
	{
		MUSICS,
		SOUNDS
	};
	
	private eVoiceGroup mVoiceType;
	protected String mFileName;
	private float mVolume;
	/**
	 * Fixed at construction, while volume and voice group can still change afterwards.
	 */
	private final boolean mLoop;

	public Channel(
			String _filename, 
			eVoiceGroup _type, 
			float _volume, 
			boolean _loop) {
		mFileName = _filename;
		setVoiceType(_type);
		mVolume = _volume;
		mLoop = _loop;
	}
	
	/**
	 * clean channel for GC
	 */
	public void free()
	{
	}
	
	/**
	 * start playing channel
	 */
	public void play() {
	}
	
	/**
	 * stop playing channel
	 */
	public void pause()
	{
	}
	
	public boolean isPlaying()
	{
		return false;
	}
	
	public boolean isLoop()
	{
		return mLoop;
	}
	
	// Управление громкостью
	public void setVolume(float volume)
	{
		mVolume = volume;
	}

	public float getVolume()
	{
		return mVolume;
	}

	public void setPosition(int ms) {
		
	}
	
	public boolean isValid() {
		return false;
	}
	public void setVoiceType(eVoiceGroup mVoiceType) {
		this.mVoiceType = mVoiceType;
	}
	
	public eVoiceGroup getVoiceType() {
		return mVoiceType;
	}

}
