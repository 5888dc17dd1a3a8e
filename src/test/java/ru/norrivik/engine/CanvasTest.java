/*
 * Tests CanvasRenderer and CanvasSurfaceView with native graphics, so drawn pixels can be read
 * back. Each test draws into a canvas over a 40x40 bitmap and sets ShadowEngine.onRender, a hook
 * run while the renderer's frame calls the engine, to draw or to look at EngineActivity state in
 * the middle of a frame.
 */
package ru.norrivik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.norrivik.Farm2mts.Farm2Activity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest
{
	private Farm2Activity activity;
	private CanvasRenderer renderer;
	private Bitmap screen;
	private Canvas canvas;

	@Before
	public void start()
	{
		ShadowEngine.reset();
		activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
		// Drops the calls made while the activity was set up, so asserted lists hold only this
		// test's frame.
		ShadowEngine.calls.clear();
		renderer = new CanvasRenderer();
		screen = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
	}

	/** A 2x1 bitmap: red on the left, blue on the right. */
	private static Bitmap redBlue()
	{
		Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		b.setPixel(0, 0, Color.RED);
		b.setPixel(1, 0, Color.BLUE);
		return b;
	}

	private void drawOnNextFrame(final Bitmap bitmap, final boolean invertedX)
	{
		// The whole 2x1 source goes to the destination given by 10, 10, 30, 30; the tests below
		// expect it to cover x and y from 10 to 29.
		ShadowEngine.onRender = () -> renderer.drawBitmap(bitmap, 0, 0, 2, 1, 10, 10, 30, 30, 1, 0, 1, 0, 0, invertedX, false);
		renderer.drawFrame(canvas);
	}

	@Test
	public void canvasViewFramesFeedTheEngineAndLendTheCanvas()
	{
		CanvasSurfaceView view = new CanvasSurfaceView(activity);
		view.setRenderer(renderer);
		activity.setContentView(view);
		// Drives CanvasSurfaceView.surfaceChanged, which hands width 200 and height 100 to the
		// renderer's sizeChanged.
		shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 200, 100);
		assertEquals(200, renderer.mWidth);
		assertEquals(100, renderer.mHeight);

		renderer.addMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 47, 32, 0));
		renderer.addKeyPressed(KeyEvent.KEYCODE_MENU);
		final Canvas[] lent = new Canvas[1];
		// Captures the canvas EngineActivity lends during the render, to check it is the frame's
		// canvas and is withdrawn afterwards.
		ShadowEngine.onRender = () -> lent[0] = EngineActivity.getCanvas();
		renderer.drawFrame(canvas);
		assertSame(canvas, lent[0]);
		assertNull(EngineActivity.getCanvas());
		// Queued input reaches the engine in the order added, before Render.
		assertEquals(Arrays.asList("MouseDown(47.0, 32.0)", "KeyDownEvent(" + KeyEvent.KEYCODE_MENU + ")", "Render() = 0"), ShadowEngine.calls);

		// A render result of 1 is expected to finish the activity.
		ShadowEngine.renderResult = 1;
		renderer.drawFrame(canvas);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bitmapIsScaledIntoTheDestinationRectangle()
	{
		drawOnNextFrame(redBlue(), false);
		// The 2-pixel-wide bitmap is stretched over 20 pixels, so x 10 to 19 is red and 20 to 29
		// blue; x 31 lies outside and stays transparent 0.
		assertEquals(Color.RED, screen.getPixel(12, 20));
		assertEquals(Color.BLUE, screen.getPixel(28, 28));
		assertEquals(0, screen.getPixel(31, 20));
	}

	@Test
	public void mirroredBitmapLandsInTheSameRectangle()
	{
		drawOnNextFrame(redBlue(), true);
		// Mirroring swaps the halves but keeps the rectangle, so x 8 is still untouched.
		assertEquals(Color.BLUE, screen.getPixel(12, 20));
		assertEquals(Color.RED, screen.getPixel(28, 28));
		assertEquals(0, screen.getPixel(8, 20));
	}

	@Test
	public void withoutBitmapTheRectangleIsFilledWithTheColour()
	{
		drawOnNextFrame(null, false);
		assertEquals(Color.GREEN, screen.getPixel(10, 10));
		assertEquals(Color.GREEN, screen.getPixel(29, 29));
		assertEquals(0, screen.getPixel(30, 30));
	}
}
