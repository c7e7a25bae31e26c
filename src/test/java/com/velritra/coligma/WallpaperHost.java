package com.velritra.coligma;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Does the wallpaper manager's part for a Coligma engine under Robolectric, and reads the GL stand-in's record. */
class WallpaperHost {
	/**
	 * The engine's lifecycle is driven by hand in show() and hide().
	 */
	final Coligma service = Robolectric.buildService(Coligma.class).create().get();
	final SharedPreferences prefs = service.getSharedPreferences(Coligma.SHARED_PREFS_NAME, 0);
	final Coligma.ColigmaEngine engine = (Coligma.ColigmaEngine) service.onCreateEngine();
	final SurfaceHolder holder = engine.getSurfaceHolder();

	WallpaperHost show() {
		// glCalls and swaps are static, so they are reset to hold only this engine's calls.
		EGLContext.glCalls.clear();
		EGLContext.swaps.set(0);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		// The size the tests' coordinates are built on.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		return this;
	}

	void hide() {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}

	/** Runs the main looper through the frames of that many milliseconds, then waits for the render thread. */
	void run(long millis) {
		// This runs the main looper's frames. The render thread runs on its own, so the loop below
		// waits for it.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		try {
			boolean idle = false;
			while (!idle) {
				int swaps = EGLContext.swaps.get();
				Thread.sleep(30);
				idle = swaps == EGLContext.swaps.get();
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					// The render thread counts as idle once no swap happened for 30 ms and no
					// GLThread is runnable.
					idle &= !thread.getName().equals("GLThread") || thread.getState() != Thread.State.RUNNABLE;
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The GL calls of the last frame drawn. */
	static List<String> lastFrame() {
		synchronized (EGLContext.glCalls) {
			List<String> calls = EGLContext.glCalls;
			// A frame starts at glClear(16384), GL_COLOR_BUFFER_BIT. Before any frame, lastIndexOf
			// gives -1 and subList throws.
			return new ArrayList<>(calls.subList(calls.lastIndexOf("glClear(16384)"), calls.size()));
		}
	}

	/** The texture names of the renderer: 0 plain particle, 1-5 tinted particles, 6 background. */
	static String[] textures() {
		String[] textures = null;
		// The list is copied first so appends cannot break the loop. The last glGenTextures wins.
		for (String call : new ArrayList<>(EGLContext.glCalls)) {
			if (call.startsWith("glGenTextures(7, [")) {
				// "glGenTextures(7, [" is 18 characters.
				textures = call.substring(18, call.indexOf(']')).split(", ");
			}
		}
		return textures;
	}

	static int particlesDrawn() {
		int n = 0;
		for (String call : lastFrame()) {
			n += call.startsWith("glRotatef") ? 1 : 0;
		}
		return n;
	}

	/** The engine's particles that are alive, newest first. */
	List<ColigmaParticle> alive() {
		List<ColigmaParticle> alive = new ArrayList<>();
		for (ColigmaParticle p = (ColigmaParticle) get(engine, "particles"); p != null; p = p.next) {
			// Particles that have ended stay listed until dropped, so only t < lt counts as alive.
			if (p.t < p.lt) {
				alive.add(p);
			}
		}
		return alive;
	}

	ColigmaGravity gravity() {
		return (ColigmaGravity) get(engine, "gravity");
	}

	static Object get(Object object, String name) {
		// Superclasses are searched because fields such as mWindowFlags live on a superclass.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
