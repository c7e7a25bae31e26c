/*
 * Picks an EGL config by first asking EGL for every config that meets the 8-bit minimums. It then
 * returns the first whose four channel sizes equal them exactly, and throws when none does.
 */
package android.opengl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

// Chooses an RGBA 8888 config.
class DefaultConfigChooser implements EGLConfigChooser {
	private static final int[] SPEC = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_NONE };

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] count = new int[1];
		// With a null array this call only fills count, which sizes the array for the second call.
		egl.eglChooseConfig(display, SPEC, null, 0, count);
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, SPEC, configs, configs.length, count);
		int[] value = new int[1];
		for (EGLConfig config : configs) {
			boolean exact = true;
			for (int i = 0; i < SPEC.length - 1; i += 2) {
				egl.eglGetConfigAttrib(display, config, SPEC[i], value);
				exact &= value[0] == SPEC[i + 1];
			}
			if (exact) {
				return config;
			}
		}
		throw new IllegalArgumentException("No RGBA 8888 EGL config");
	}
}
