package com.velritra.coligma;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the wallpaper in Robolectric for a few seconds. mvn -q test -Dtest=WallpaperRun */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {
	@Test
	public void run() {
		WallpaperHost host = new WallpaperHost().show();
		for (int second = 1; second <= 5; second++) {
			for (int frame = 0; frame < 25; frame++) {
				// 25 steps of 40 ms make one second of frames.
				host.run(40);
			}
			// The swap count is cumulative since show().
			System.out.println("second " + second + ": " + EGLContext.swaps.get() + " frames swapped, "
					+ WallpaperHost.particlesDrawn() + " particles drawn in the last frame");
		}
		host.hide();
	}
}
