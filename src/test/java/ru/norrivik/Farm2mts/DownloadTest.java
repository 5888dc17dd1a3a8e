/*
 * Drives the pack download of Farm2Activity against a local HttpServer and checks what reaches the
 * data folder. Each test empties raw/data and builds a fresh activity, then may start the server,
 * answers the download question through askAndAnswer and polls with waitForDialog until the
 * outcome dialog appears, because the download runs off the main thread. The server handler and
 * the test share two fields: requests, which the handler fills with each path asked for, and
 * redirect, which switches the handler to answering with a redirect.
 */
package ru.norrivik.Farm2mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.norrivik.engine.EngineGLSurfaceView;
import ru.norrivik.engine.ShadowEngine;

/** The packs are served on this machine at the urls setting's port; the data folder is raw/data/ under the working directory. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private static final File DATA = new File("raw/data");
	/**
	 * Synchronized because the handler adds to it on the server's threads while the test thread
	 * reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	/**
	 * Set before serve() is called; while non-null every request gets a 302 instead of a pack.
	 */
	private String redirect;
	private Farm2Activity activity;

	@Before
	public void start()
	{
		ShadowEngine.reset();
		DATA.mkdirs();
		// Only the folder's direct files are removed, so tests that compare DATA.list() start from
		// an empty list.
		for (File f : DATA.listFiles())
			f.delete();
		activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
	}

	@After
	public void stopServer()
	{
		// Null in the test that never calls serve(); stop(0) frees port 18080 at once for the next
		// test.
		if (server != null)
			server.stop(0);
	}

	private void serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			if (redirect != null)
			{
				exchange.getResponseHeaders().add("Location", redirect + path);
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			// The body names the path fetched, so a file's content shows which URL produced it:
			// "pack /470x320/data.pack" is 23 bytes.
			byte[] body = ("pack " + path).getBytes("UTF-8");
			// The real length is sent so the client knows the size, which the first test expects
			// as the progress bar maximum.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	/**
	 * A which of 0 cancels the dialog instead of pressing a button; the DialogInterface.BUTTON_
	 * constants are negative, so 0 never clashes with them.
	 */
	private AlertDialog askAndAnswer(int which)
	{
		activity.preDownload();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.NeedToDownloadMsg), shadowOf(ask).getMessage());
		if (which == 0)
			ask.cancel();
		else
			ask.getButton(which).performClick();
		// Runs the tasks the answer posted to the main looper, so its effects are visible on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
		return ask;
	}

	private AlertDialog waitForDialog(int message) throws Exception
	{
		// Up to 500 passes of 20 ms, about ten seconds, idling the main looper each pass so UI
		// updates posted by the download thread are applied.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// String.valueOf turns a null message into "null", so a dialog without a message never
			// matches.
			if (d != null && activity.getString(message).equals(String.valueOf(shadowOf(d).getMessage())))
				return d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog " + activity.getString(message));
	}

	private static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(DATA, name).toPath()), "UTF-8");
	}

	@Test
	public void downloadFetchesMissingPacksOfTheGameResolutionThenStartsTheGame() throws Exception
	{
		serve();
		askAndAnswer(DialogInterface.BUTTON_POSITIVE);
		AlertDialog done = waitForDialog(R.string.InstallComplete);
		assertEquals(Arrays.asList("/470x320/data.pack"), requests);
		assertEquals("pack /470x320/data.pack", read("data.pack"));
		assertEquals(Arrays.asList("data.pack"), Arrays.asList(DATA.list()));
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar1);
		// The maximum equals the 23-byte body length, and a finished download leaves progress at
		// that maximum.
		assertEquals("pack /470x320/data.pack".length(), bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());
		assertEquals(activity.getString(R.string.downloading), ((TextView) activity.findViewById(R.id.progressTxt)).getText().toString());

		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Advances the main looper clock three seconds, the same delay StartTest waits before the
		// game view appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof EngineGLSurfaceView);
	}

	@Test
	@Config(qualifiers = "ru")
	public void packsAlreadyThereAreSkippedAndTheLanguagePackIsFetched() throws Exception
	{
		// An existing data.pack holding "old" must survive, so a pack already present is skipped
		// without being fetched again.
		Files.write(new File(DATA, "data.pack").toPath(), "old".getBytes("UTF-8"));
		serve();
		askAndAnswer(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(R.string.InstallComplete);
		// The ru qualifier makes the language pack data_ru.pack the only missing one.
		assertEquals(Arrays.asList("/470x320/data_ru.pack"), requests);
		assertEquals("old", read("data.pack"));
		assertEquals("pack /470x320/data_ru.pack", read("data_ru.pack"));
	}

	@Test
	public void cancellingTheQuestionFinishesWithoutDownload() throws Exception
	{
		serve();
		askAndAnswer(0);
		assertTrue(activity.isFinishing());
		assertTrue(requests.isEmpty());
	}

	@Test
	public void redirectThatIsNotFollowedIsAFailedConnection() throws Exception
	{
		// Nothing listens on 18443; the single recorded request shows the redirect is not
		// followed, and no file is left behind.
		redirect = "https://localhost:18443";
		serve();
		askAndAnswer(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(R.string.ConnectionFailed);
		assertEquals(Arrays.asList("/470x320/data.pack"), requests);
		assertEquals(0, DATA.list().length);
	}

	@Test
	public void failedConnectionIsShownAndFinishes() throws Exception
	{
		// No server is started, so the request to port 18080 fails.
		askAndAnswer(DialogInterface.BUTTON_POSITIVE);
		AlertDialog failed = waitForDialog(R.string.ConnectionFailed);
		// The failure dialog keeps the activity alive until its button is pressed.
		assertFalse(activity.isFinishing());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
