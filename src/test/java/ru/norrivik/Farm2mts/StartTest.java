/*
 * Checks the start of Farm2Activity: at first only the logo shows, fully opaque, with no engine
 * calls; after three seconds of main-looper time the engine is initialised with the locale and an
 * EngineGLSurfaceView becomes the content. The test then drives the renderer directly with
 * Start.gl() to see graphics init, a resize and one render.
 */
package ru.norrivik.Farm2mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.norrivik.engine.EngineActivity;
import ru.norrivik.engine.EngineGLSurfaceView;
import ru.norrivik.engine.EngineRenderer;
import ru.norrivik.engine.ShadowEngine;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startShowsLogoThenInitsEngineAndShowsGameView()
	{
		ShadowEngine.reset();
		ActivityController<Farm2Activity> controller = Robolectric.buildActivity(Farm2Activity.class).create().start().resume();
		Farm2Activity activity = controller.get();
		ImageView logo = (ImageView) activity.findViewById(R.id.ImgView01);
		assertEquals(255, logo.getImageAlpha());
		assertTrue(ShadowEngine.calls.isEmpty());
		assertEquals("http://localhost:18080/more_games.html", Farm2Activity.getMoreGamesUrl());
		assertTrue(Farm2Activity.isLiteVersion());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList("Init(en)"), ShadowEngine.calls);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof EngineGLSurfaceView);

		EngineRenderer renderer = EngineActivity.getInstance().getView().getRenderer();
		// The surface is 320 wide and 470 high, yet the engine is expected to get Resize(470,
		// 320), the game resolution.
		renderer.onSurfaceChanged(Start.gl(), 320, 470);
		renderer.onDrawFrame(Start.gl());
		int n = ShadowEngine.calls.size();
		// Only the last three calls are compared, because the list still starts with Init(en).
		assertEquals(Arrays.asList("InitGraphics()", "Resize(470, 320)", "Render() = 0"), ShadowEngine.calls.subList(n - 3, n));
		assertFalse(activity.isFinishing());
	}
}
