/*
 * Stand-in for the device's EGL/GL driver, on the test classpath only: the EGL context, loaded instead
 * of the platform's, which needs the phone's native GL. Its GL10 records each call in EGLContext.glCalls,
 * hands out fresh texture names, answers GL_NO_ERROR and does nothing else.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	private static int lastTexture;

	private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> gl(method, args));

	public EGLContextImpl(long context) {
	}

	@Override
	public GL getGL() {
		return gl;
	}

	private static Object gl(Method method, Object[] args) {
		if (method.getName().equals("glGenTextures")) {
			int[] names = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				names[(Integer) args[2] + i] = ++lastTexture;
			}
		}
		String call = Arrays.deepToString(args == null ? new Object[0] : args);
		EGLContext.glCalls.add(method.getName() + "(" + call.substring(1, call.length() - 1) + ")");
		return method.getName().equals("glGetError") ? GL10.GL_NO_ERROR : null;
	}
}
