package ru.norrivik.Farm2mts;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import android.util.Log;
import android.view.ViewGroup;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.norrivik.engine.EngineActivity;
import ru.norrivik.engine.EngineRenderer;

/**
 * Starts the app in Robolectric, its host here: Farm2Application, then Farm2Activity through
 * create, start and resume (the logo fades, then the game view). Robolectric has no GL thread, so
 * this plays its part: a surface change with the display size and a few frames. The log shows
 * the native calls (tag "native") that the game library would get.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** A plain GL10 for the renderer: every call answers 0, false or null. */
	public static GL10 gl()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					Class<?> type = method.getReturnType();
					if (type == int.class) return 0;
					if (type == boolean.class) return false;
					return null;
				}
			});
	}

	@Test
	public void start()
	{
		Farm2Activity activity = Robolectric.buildActivity(Farm2Activity.class).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		Log.v("start", "content view: " + content.getChildAt(0).getClass().getName());

		EngineRenderer renderer = EngineActivity.getInstance().getView().getRenderer();
		GL10 gl = gl();
		renderer.onSurfaceChanged(gl, 470, 320);
		for (int i = 0; i < 3; i++)
			renderer.onDrawFrame(gl);
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			System.out.println(item.tag + ": " + item.msg.trim());
	}
}
