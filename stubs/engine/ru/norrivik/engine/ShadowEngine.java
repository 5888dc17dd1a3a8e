package ru.norrivik.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library (libFarm2.so, libstlp.so), which is not rebuilt here.
 * Robolectric routes Engine's natives to this shadow (robolectric.properties). Each call is logged
 * under the tag "native" and kept in calls; Render returns renderResult and runs onRender first,
 * so a caller can play the engine's part. A fault set by a caller is thrown by the next call, as
 * a Java exception raised in native code would be.
 */
@Implements(Engine.class)
public class ShadowEngine
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static volatile int renderResult = 0;
	public static volatile Runnable onRender = null;
	public static volatile RuntimeException fault = null;

	/** Robolectric keeps these statics between tests of one sandbox: tests call this first. */
	public static void reset()
	{
		calls.clear();
		renderResult = 0;
		onRender = null;
		fault = null;
		Engine.isTerminating = false;
	}

	private static void call(String text)
	{
		Log.v("native", text);
		calls.add(text);
		RuntimeException f = fault;
		if (f != null)
		{
			fault = null;
			throw f;
		}
	}

	@Implementation
	protected static void Init(String lang) { call("Init(" + lang + ")"); }

	@Implementation
	protected static void InitGraphics() { call("InitGraphics()"); }

	@Implementation
	protected static void InputDialogEvent(int button, String result) { call("InputDialogEvent(" + button + ", " + result + ")"); }

	@Implementation
	protected static void PauseGame() { call("PauseGame()"); }

	@Implementation
	protected static void KeyDownEvent(int Char) { call("KeyDownEvent(" + Char + ")"); }

	@Implementation
	protected static void CharEvent(int Char) { call("CharEvent(" + Char + ")"); }

	@Implementation
	protected static void MouseMove(float x, float y) { call("MouseMove(" + x + ", " + y + ")"); }

	@Implementation
	protected static void MouseDown(float x, float y) { call("MouseDown(" + x + ", " + y + ")"); }

	@Implementation
	protected static void MouseUp(float x, float y) { call("MouseUp(" + x + ", " + y + ")"); }

	@Implementation
	protected static int Render()
	{
		Runnable r = onRender;
		if (r != null)
			r.run();
		call("Render() = " + renderResult);
		return renderResult;
	}

	@Implementation
	protected static void Resize(int x, int y) { call("Resize(" + x + ", " + y + ")"); }

	@Implementation
	protected static void Exit() { call("Exit()"); }
}
