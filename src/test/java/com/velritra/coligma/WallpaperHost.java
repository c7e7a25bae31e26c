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
	final Coligma service = Robolectric.buildService(Coligma.class).create().get();
	final SharedPreferences prefs = service.getSharedPreferences(Coligma.SHARED_PREFS_NAME, 0);
	final Coligma.ColigmaEngine engine = (Coligma.ColigmaEngine) service.onCreateEngine();
	final SurfaceHolder holder = engine.getSurfaceHolder();

	WallpaperHost show() {
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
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
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		awaitRender();
	}

	static void awaitRender() {
		try {
			while (true) {
				int swaps = EGLContext.swaps.get();
				Thread.sleep(30);
				boolean idle = swaps == EGLContext.swaps.get();
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					idle &= !thread.getName().equals("GLThread") || thread.getState() != Thread.State.RUNNABLE;
				}
				if (idle) {
					return;
				}
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The GL calls of the last frame drawn. */
	static List<String> lastFrame() {
		synchronized (EGLContext.glCalls) {
			return new ArrayList<>(EGLContext.glCalls.subList(EGLContext.glCalls.lastIndexOf("glClear(16384)"), EGLContext.glCalls.size()));
		}
	}

	static int particlesDrawn() {
		int n = 0;
		for (String call : lastFrame()) {
			n += call.startsWith("glRotatef") ? 1 : 0;
		}
		return n;
	}

	ColigmaParticle particles() {
		return (ColigmaParticle) field("particles");
	}

	ColigmaGravity gravity() {
		return (ColigmaGravity) field("gravity");
	}

	Object field(String name) {
		try {
			Field field = Coligma.ColigmaEngine.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(engine);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
