/*
 * Stand-in for the device's EGL/GL driver, on the test classpath only: it is loaded instead of the
 * platform's EGLContext, whose EGL needs the phone's native driver. getEGL() gives an EGL10 with one
 * display and one RGBA 8888 config; it counts the swapped frames. Its contexts (EGLContextImpl) give a
 * GL10 that records each call, in order, in glCalls.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class EGLContext {
	/** Each call of a stand-in GL10, as its name and arguments: "glDrawArrays(4, 0, 6)". */
	public static final List<String> glCalls = Collections.synchronizedList(new ArrayList<String>());
	public static final AtomicInteger swaps = new AtomicInteger();

	private static final int[] CONFIG_ATTRIBS = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8 };
	private static final EGLConfig CONFIG = new EGLConfig() {};
	private static final EGLDisplay DISPLAY = new EGLDisplay() {};
	private static final EGL EGL = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> egl(method, args));

	public static EGL getEGL() {
		return EGL;
	}

	public abstract javax.microedition.khronos.opengles.GL getGL();

	private static int attrib(int name) {
		for (int i = 0; i < CONFIG_ATTRIBS.length; i += 2) {
			if (CONFIG_ATTRIBS[i] == name) {
				return CONFIG_ATTRIBS[i + 1];
			}
		}
		return 0;
	}

	private static Object egl(Method method, Object[] args) {
		switch (method.getName()) {
		case "eglGetDisplay":
			return DISPLAY;
		case "eglChooseConfig":
			int[] wanted = (int[]) args[1];
			boolean matches = true;
			for (int i = 0; wanted[i] != EGL10.EGL_NONE; i += 2) {
				matches &= attrib(wanted[i]) >= wanted[i + 1];
			}
			EGLConfig[] configs = (EGLConfig[]) args[2];
			if (matches && configs != null && (Integer) args[3] > 0) {
				configs[0] = CONFIG;
			}
			((int[]) args[4])[0] = matches ? 1 : 0;
			return true;
		case "eglGetConfigAttrib":
			((int[]) args[3])[0] = attrib((Integer) args[2]);
			return true;
		case "eglCreateContext":
			return new EGLContextImpl(1);
		case "eglCreateWindowSurface":
			return new EGLSurface() {};
		case "eglSwapBuffers":
			swaps.incrementAndGet();
			return true;
		case "eglGetError":
			return EGL10.EGL_SUCCESS;
		default: // eglInitialize, eglMakeCurrent, eglDestroySurface, eglDestroyContext, eglTerminate
			return method.getReturnType() == boolean.class ? true : null;
		}
	}
}
