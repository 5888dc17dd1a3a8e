/*
 * Tests SoundManager, SoundChannel, MusicChannel and ExtractedFilesManager with Robolectric's
 * media shadows. start makes every data source a playable one-second sound and collects the shadow
 * of each MediaPlayer created, in creation order, so a test can reach the player behind a music
 * channel. The assertions show that group 1 gives a SoundChannel on the shared SoundPool while
 * groups 0 and 2 give a MusicChannel.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.norrivik.Farm2mts.Farm2Activity;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	private Farm2Activity activity;
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void start()
	{
		ShadowEngine.reset();
		// The device's part: every data source is a playable one-second sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Only music channels and playSoundImmediately create players; SoundChannel uses the
		// SoundPool, so index 0 is the music channel's player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
	}

	@Test
	public void engineSoundsAndMusicPlayAndFollowVolumePauseAndFocus()
	{
		Channel sound = SoundManager.createChannel("beep.wav", 1, 50, false);
		Channel music = SoundManager.createChannel("beep.wav", 0, 80, true);
		assertTrue(sound instanceof SoundChannel);
		assertTrue(music instanceof MusicChannel);
		ShadowMediaPlayer musicPlayer = players.get(0);
		sound.play();
		music.play();
		music.setPosition(300);
		assertTrue(sound.isPlaying());
		assertTrue(music.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		// The seek to 300 ms shows on the player only after the main looper runs.
		assertEquals(300, musicPlayer.getCurrentPositionRaw());

		SoundManager.setMusicVolume(20);
		SoundManager.setSoundVolume(30);
		assertEquals(20f, music.getVolume(), 0f);
		// Volumes are percentages; 20 becomes a player gain of 0.2.
		assertEquals(0.2f, musicPlayer.getLeftVolume(), 1e-6f);
		assertEquals(30f, sound.getVolume(), 0f);

		// Losing window focus pauses the music and regaining it resumes it; pausing the renderer
		// pauses it again.
		activity.onWindowFocusChanged(false);
		assertFalse(music.isPlaying());
		activity.onWindowFocusChanged(true);
		assertTrue(music.isPlaying());
		EngineRenderer.getInstance().onPause();
		assertFalse(music.isPlaying());
		sound.pause();
		assertFalse(sound.isPlaying());

		SoundManager.playSoundImmediately("beep.wav");
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
	}

	@Test
	public void groupChoosesChannelAndFreeUnregisters()
	{
		Channel sound = SoundManager.createChannel("beep.wav", 1, 50, false);
		Channel music = SoundManager.createChannel("beep.wav", 2, 50, false);
		assertTrue(music instanceof MusicChannel);
		SoundManager.freeChannel(sound);
		SoundManager.freeChannel(music);
		assertFalse(sound.isValid());
		assertFalse(music.isValid());
		// Freeing removes each channel from its manager list, so the later volume changes leave
		// the freed sound at 50.
		assertFalse(SoundManager.getInstance().m_sounds.contains(sound));
		assertFalse(SoundManager.getInstance().m_musics.contains(music));
		SoundManager.setSoundVolume(70);
		SoundManager.setMusicVolume(70);
		assertEquals(50f, sound.getVolume(), 0f);

		// A missing file yields null for both kinds of channel instead of an exception.
		assertNull(SoundManager.createChannel("none.ogg", 1, 50, false));
		assertNull(SoundManager.createChannel("none.ogg", 2, 50, false));
	}

	@Test
	public void namesOutsideRawAreExtractedOnceAndPlayed() throws Exception
	{
		String path = ExtractedFilesManager.getInstance().getFile("data/greeting.txt");
		assertTrue(path.startsWith(EngineActivity.getTmpFolder()));
		assertEquals("en\n", new String(Files.readAllBytes(new File(path).toPath())));
		// The file is overwritten; the second getFile returns the same path without extracting
		// again, because the file still exists.
		new FileWriter(path).append("kept\n").close();
		assertEquals(path, ExtractedFilesManager.getInstance().getFile("data/greeting.txt"));
		assertEquals("kept\n", new String(Files.readAllBytes(new File(path).toPath())));

		// The name does not start with "raw", so the sound is extracted to the temp folder and the
		// pool loads it by that path.
		Channel sound = new SoundChannel("data/beep.wav", 40, false);
		sound.play();
		String extracted = ExtractedFilesManager.getInstance().getFile("data/beep.wav");
		assertTrue(shadowOf(SoundManager.getSoundPool()).wasPathPlayed(extracted));
		Channel music = new MusicChannel("data/beep.wav", 40, false);
		music.play();
		assertTrue(music.isPlaying());
	}
}
