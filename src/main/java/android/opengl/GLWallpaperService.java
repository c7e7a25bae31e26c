/*
 * Runs a live wallpaper's OpenGL ES drawing on its own thread. Each GLEngine forwards its surface
 * callbacks to a GLThread, which creates the EGL context, makes a window surface once a holder and
 * size are known, and calls the Renderer. Engine callbacks set fields under the thread's monitor
 * and notify it, and the render loop waits on that monitor until there is work. setRenderer must
 * come first, since every other engine method uses the thread it creates.
 */
package android.opengl;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private GLThread mGLThread;

		public GLEngine() {
			super();
		}

		public void setRenderer(Renderer renderer) {
			mGLThread = new GLThread(renderer);
			mGLThread.start();
		}

		public void setRenderMode(int renderMode) {
			mGLThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			mGLThread.requestRender();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGLThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mGLThread.surfaceChanged(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mGLThread.surfaceDestroyed();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Blocks until the render thread has finished its cleanup of surface, context and
			// display.
			mGLThread.requestExitAndWait();
		}
	}

	// Owns the EGL display, context and window surface; calls the renderer.
	// The fields below are shared with the engine's thread and guarded by this.
	private static class GLThread extends Thread {
		private final EGLConfigChooser mConfigChooser = new DefaultConfigChooser();
		private final EGLContextFactory mContextFactory = new DefaultContextFactory();
		private final EGLWindowSurfaceFactory mSurfaceFactory = new DefaultWindowSurfaceFactory();
		private final Renderer mRenderer;
		private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private SurfaceHolder mHolder;
		private EGLSurface mSurface;
		private int mWidth;
		private int mHeight;
		private boolean mSizeChanged;
		private boolean mRequestRender;
		private boolean mExit;
		private boolean mExited;

		GLThread(Renderer renderer) {
			super("GLThread");
			mRenderer = renderer;
		}

		@Override
		public void run() {
			EGL10 egl = (EGL10) EGLContext.getEGL();
			EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// Stays null until created, so cleanup skips destroyContext when setup failed earlier.
			EGLContext context = null;
			try {
				egl.eglInitialize(display, new int[2]);
				EGLConfig config = mConfigChooser.chooseConfig(egl, display);
				context = mContextFactory.createContext(egl, display, config);
				GL10 gl = (GL10) context.getGL();
				while (true) {
					boolean created;
					boolean sizeChanged;
					int width;
					int height;
					synchronized (this) {
						// Waits unless exiting. With no holder it waits only while no surface
						// exists, so a leftover surface still gets released. With a holder it
						// waits until surfaceChanged has given a nonzero width. Once a surface
						// exists in WHEN_DIRTY mode, it also waits for a size change or render
						// request; in continuous mode it then never waits. Example: holder set
						// with width 0 waits, and surfaceChanged(1080, 1920) wakes it so a surface
						// is created.
						while (!mExit && (mHolder == null ? mSurface == null : mWidth == 0 || (mSurface != null
								&& !mSizeChanged && !mRequestRender && mRenderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY))) {
							wait();
						}
						if (mExit) {
							return;
						}
						if (mHolder == null) {
							releaseSurface(egl, display);
							continue;
						}
						created = mSurface == null;
						if (created) {
							mSurface = mSurfaceFactory.createWindowSurface(egl, display, config, mHolder);
							egl.eglMakeCurrent(display, mSurface, mSurface, context);
						}
						// A new surface always reports its size, so the renderer gets
						// onSurfaceChanged before the first frame.
						sizeChanged = created || mSizeChanged;
						width = mWidth;
						height = mHeight;
						// Cleared under the lock, so requests that arrive during the draw below
						// are kept for the next pass.
						mSizeChanged = false;
						mRequestRender = false;
					}
					if (created) {
						mRenderer.onSurfaceCreated(gl, config);
					}
					if (sizeChanged) {
						mRenderer.onSurfaceChanged(gl, width, height);
					}
					mRenderer.onDrawFrame(gl);
					// Only this thread assigns mSurface, so this is the surface made current
					// above.
					egl.eglSwapBuffers(display, mSurface);
				}
			} catch (InterruptedException e) {
				// Ends the thread
			} finally {
				// Runs on return, interrupt, or an exception from setup or the renderer; mExited
				// and notifyAll free a caller blocked in surfaceDestroyed.
				synchronized (this) {
					releaseSurface(egl, display);
					if (context != null) {
						mContextFactory.destroyContext(egl, display, context);
					}
					egl.eglTerminate(display);
					mExited = true;
					notifyAll();
				}
			}
		}

		/**
		 * Called with the monitor held. Unbinds the context before destroying the surface, and
		 * notifyAll wakes surfaceDestroyed, which waits for mSurface to become null.
		 */
		private void releaseSurface(EGL10 egl, EGLDisplay display) {
			if (mSurface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mSurfaceFactory.destroySurface(egl, display, mSurface);
				mSurface = null;
				notifyAll();
			}
		}

		synchronized void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		synchronized void requestRender() {
			mRequestRender = true;
			notifyAll();
		}

		synchronized void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			notifyAll();
		}

		synchronized void surfaceChanged(int width, int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		// Returns once the window surface is released: the holder's surface goes away after this.
		synchronized void surfaceDestroyed() {
			mHolder = null;
			notifyAll();
			try {
				while (mSurface != null && !mExited) {
					wait();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Joins outside the lock, because the thread needs the monitor to finish its cleanup.
		 */
		void requestExitAndWait() {
			synchronized (this) {
				mExit = true;
				notifyAll();
			}
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
