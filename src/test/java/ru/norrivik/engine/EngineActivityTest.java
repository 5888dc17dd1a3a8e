/*
 * Exercises EngineActivity through Farm2Activity, with ShadowEngine recording each engine call as
 * a string. start builds a resumed activity, gives the renderer a 320x470 surface and then clears
 * the recorded calls, so each test sees only its own calls. frame() runs one onDrawFrame, and the
 * tests show that queued touches, keys, dialog results and pauses reach the engine only then,
 * ahead of Render. The remaining tests cover display fitting, dialogs, game files, web pages, SMS
 * status and termination.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import ru.norrivik.Farm2mts.Farm2Activity;
import ru.norrivik.Farm2mts.Start;

@RunWith(RobolectricTestRunner.class)
public class EngineActivityTest
{
	private ActivityController<Farm2Activity> controller;
	private Farm2Activity activity;

	@Before
	public void start()
	{
		// Static, so cleared before each test; an abort dialog left from another test would
		// otherwise count as already shown.
		EngineActivity.abortDialog = null;
		ShadowEngine.reset();
		controller = Robolectric.buildActivity(Farm2Activity.class).setup();
		activity = controller.get();
		// Sizing the surface before the calls are cleared keeps InitGraphics and Resize out of
		// each test's expected list.
		renderer().onSurfaceChanged(Start.gl(), 320, 470);
		ShadowEngine.calls.clear();
	}

	private static EngineRenderer renderer()
	{
		return EngineActivity.getInstance().getView().getRenderer();
	}

	private static void frame()
	{
		renderer().onDrawFrame(Start.gl());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses a button on the newest dialog and runs the main looper so the click's effects happen
	 * before return.
	 */
	private static AlertDialog click(int which)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
		return dialog;
	}

	@Test
	public void gameResolutionOnDefaultDisplayIsTheSmallPack()
	{
		// The default display takes the 470x320 pack at scale 1 with no offset.
		assertEquals(470, activity.getResolution().X);
		assertEquals(320, activity.getResolution().Y);
		assertEquals(1f, activity.getScale(), 0f);
		assertEquals(0f, activity.getDisplaceX(), 0f);
		assertEquals(0f, activity.getDisplaceY(), 0f);
	}

	@Test
	@Config(qualifiers = "w700dp-h400dp-mdpi")
	public void gameResolutionIsTheLargestThatFitsScaledAndCentred()
	{
		assertEquals(470, activity.getResolution().X);
		// The display is 700x400 pixels; scale is min(700/470, 400/320) = 1.25, the scaled width
		// is 587.5, so X offset is (700 - 587.5) / 2 = 56.25 and the height fills exactly.
		assertEquals(1.25f, activity.getScale(), 0f);
		assertEquals(56.25f, activity.getDisplaceX(), 0f);
		assertEquals(0f, activity.getDisplaceY(), 0f);
	}

	@Test
	@Config(qualifiers = "w400dp-h300dp-mdpi")
	public void gameResolutionIsTheDisplayWhenNoPackFits()
	{
		// 400x300 is smaller than 470x320, so the display size itself is used at scale 1.
		assertEquals(400, activity.getResolution().X);
		assertEquals(300, activity.getResolution().Y);
		assertEquals(1f, activity.getScale(), 0f);
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-mdpi")
	public void touchesAndKeysReachTheEngineInGameCoordinates()
	{
		// The expected game coordinates imply scale 1.5 and a vertical offset of 40: (150 - 0) /
		// 1.5 = 100 and (190 - 40) / 1.5 = 100.
		assertEquals(800, activity.getResolution().X);
		EngineGLSurfaceView view = activity.getView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 190, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 340, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 340, 0));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// A volume key is not consumed, so the system can still handle it.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		frame();
		assertEquals(Arrays.asList("MouseDown(100.0, 100.0)", "MouseMove(200.0, 200.0)", "MouseUp(200.0, 200.0)",
				"KeyDownEvent(" + KeyEvent.KEYCODE_A + ")", "Render() = 0"), ShadowEngine.calls);

		ShadowEngine.calls.clear();
		// With a fault set, two frames give the key event and a single Render, so the faulting
		// frame ends without rendering and the next frame renders normally.
		ShadowEngine.fault = new IllegalStateException("bad key");
		activity.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		frame();
		frame();
		assertEquals(Arrays.asList("KeyDownEvent(" + KeyEvent.KEYCODE_B + ")", "Render() = 0"), ShadowEngine.calls);
	}

	@Test
	public void backWhileLoadingAsksToQuit()
	{
		// Only created, not started or resumed, so the game is still loading.
		Farm2Activity loading = Robolectric.buildActivity(Farm2Activity.class).create().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertFalse(loading.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// The negative answer must leave the activity running; only the positive one finishes it.
		AlertDialog dialog = click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("The game is loading. Quit now?", shadowOf(dialog).getMessage());
		assertFalse(loading.isFinishing());
		loading.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(loading.isFinishing());
	}

	@Test
	public void renderResultOneFinishesTheActivity()
	{
		ShadowEngine.renderResult = 1;
		frame();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void renderResultTwoPausesUntilAbortDialogIsHidden()
	{
		ShadowEngine.renderResult = 2;
		frame();
		ShadowEngine.renderResult = 0;
		frame();
		// After a render result of 2 the next frame does not render at all.
		assertEquals(Arrays.asList("Render() = 2"), ShadowEngine.calls);

		EngineActivity.abort("Out of memory", "Error");
		// The second abort comes while the first dialog is up; only one dialog shows, with the
		// first message.
		EngineActivity.abort("second", "Error");
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("Out of memory", shadowOf(dialog).getMessage());
		// Rendering resumes once the abort dialog is dismissed.
		frame();
		assertEquals(Arrays.asList("Render() = 2", "Render() = 0"), ShadowEngine.calls);
	}

	@Test
	public void pauseStopsFramesResumeRestartsAndConfigChangeMakesFreshView()
	{
		// The screen-off broadcast runs ScreenReceiver before the pause, so the paused frame sends
		// PauseGame and no Render.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(ScreenReceiver.wasScreenOn);
		controller.pause();
		frame();
		assertEquals(Arrays.asList("PauseGame()"), ShadowEngine.calls);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(ScreenReceiver.wasScreenOn);
		controller.resume();
		frame();
		assertEquals(Arrays.asList("PauseGame()", "Render() = 0"), ShadowEngine.calls);

		EngineGLSurfaceView old = activity.getView();
		// A configuration change is expected to replace the game view with a new one.
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		assertNotSame(old, activity.getView());
	}

	@Test
	public void inputDialogTextReachesTheEngineOnNextFrame()
	{
		EngineActivity.showInputDialog("Name", "your name", "Who are you?", "Done", "Skip", "Bob");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) shadowOf(dialog).getView();
		assertEquals("Name", shadowOf(dialog).getTitle());
		assertEquals("Who are you?", shadowOf(dialog).getMessage());
		assertEquals("your name", text.getHint().toString());
		assertEquals("Bob", text.getText().toString());
		assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		text.setText("Maximilian");
		// The field keeps at most eight characters, so "Maximilian" becomes "Maximili".
		assertEquals("Maximili", text.getText().toString());
		click(DialogInterface.BUTTON_POSITIVE);
		// The answer is held until the next frame rather than sent from the click.
		assertTrue(ShadowEngine.calls.isEmpty());
		frame();
		assertEquals(Arrays.asList("InputDialogEvent(" + DialogInterface.BUTTON_POSITIVE + ", Maximili)", "Render() = 0"), ShadowEngine.calls);
	}

	@Test
	public void messagesAndExceptionsShowDialogs() throws Exception
	{
		activity.showMessage("Saved");
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());

		EngineActivity.processException("save", new IllegalStateException("disk full"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("IllegalStateException: disk full"));
		// openFile runs on a thread named GLThread; a missing file yields null, and the error
		// dialog appears only after the main looper runs.
		FutureTask<InputStream> missing = new FutureTask<InputStream>(() -> EngineActivity.openFile("data/none.wav"));
		new Thread(missing, "GLThread").start();
		assertNull(missing.get());
		idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("FileNotFoundException"));

		activity.showMessageAndQuit("Bye");
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	private static String read(InputStream in) throws Exception
	{
		return new BufferedReader(new InputStreamReader(in)).readLine();
	}

	@Test
	public void gameFilesComeFromLocalizedAssetsAndDisk() throws Exception
	{
		assertEquals("en", read(EngineActivity.openFile("data/Greeting.txt")));
		assertTrue(EngineActivity.isFile("data/beep.wav"));
		assertFalse(EngineActivity.isFile("data/none.wav"));
		assertNull(EngineActivity.openFile("data/none.wav"));
		// Directory content comes back sorted by name.
		assertArrayEquals(new String[] { "beep.wav", "greeting.txt" }, EngineActivity.getDirectoryContent("data"));

		File saved = new File(EngineActivity.getSharedDirectoryPath(), "save.dat");
		FileWriter w = new FileWriter(saved);
		w.write("level 3\n");
		w.close();
		// "/" lists the shared directory, where the save file was just written.
		assertTrue(Arrays.asList(EngineActivity.getDirectoryContent("/")).contains("save.dat"));
		File onCard = new File(EngineActivity.getAppPathOnSDCard(), "card.txt");
		new FileWriter(onCard).append("card\n").close();
		// An absolute path outside the game data is opened as it stands.
		assertTrue(EngineActivity.isFile(onCard.getPath()));
		assertEquals("card", read(EngineActivity.openFile(onCard.getPath())));
		assertEquals("data/level", EngineActivity.getFileNameWithoutExtension("data/level.xml"));
		// A name with no extension yields an empty string, not the name.
		assertEquals("", EngineActivity.getFileNameWithoutExtension("level"));
	}

	@Test
	@Config(qualifiers = "de")
	public void gameFilesFallBackToDefaultWithoutLanguageCopy() throws Exception
	{
		// The de locale has no language copy, so the default file is read.
		assertEquals("default", read(EngineActivity.openFile("data/greeting.txt")));
	}

	@Test
	public void openWebPageStartsViewer() throws Exception
	{
		EngineActivity.openWebPage(Farm2Activity.getMoreGamesUrl());
		Intent started = null;
		// Polls up to 100 times at 20 ms, as the viewer is started from another thread.
		for (int i = 0; i < 100 && started == null; i++)
		{
			Thread.sleep(20);
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost:18080/more_games.html", started.getDataString());
	}

	@Test
	public void smsStatusFollowsTheSentReport() throws Exception
	{
		int id = EngineActivity.sendSMS("5554", "BUY 1");
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5554", sent.getDestinationAddress());
		assertEquals("BUY 1", sent.getText());
		// Until the sent report arrives the status is -1000; after a RESULT_OK report it is
		// RESULT_OK, and an id never issued gives 1.
		assertEquals(-1000, EngineActivity.getSmsStatus(id));
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		idle();
		assertEquals(Activity.RESULT_OK, EngineActivity.getSmsStatus(id));
		assertEquals(1, EngineActivity.getSmsStatus(id + 1));
	}

	@Test
	public void terminateExitsOnceAndDeletesTempFolder() throws Exception
	{
		File tmp = new File(EngineActivity.getTmpFolder());
		new File(tmp, "x.ogg").createNewFile();
		// The second call must neither call Exit again nor fail on the folder already deleted.
		Engine.Terminate();
		Engine.Terminate();
		assertEquals(Arrays.asList("Exit()"), ShadowEngine.calls);
		assertFalse(tmp.exists());
	}

	@Test
	public void debugHelpersLogHeapAndKeepInfoText()
	{
		EngineActivity.logHeap();
		// The second entry under the tag "gettings" carries the native heap figures.
		assertTrue(ShadowLog.getLogsForTag("gettings").get(1).msg.startsWith("debug.heap native: allocated"));
		EngineActivity.setInfoText("fps 60");
		assertEquals("fps 60", EngineActivity.infoText);
	}
}
