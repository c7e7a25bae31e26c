/*
 * Runs the Coligma wallpaper engine under Robolectric through WallpaperHost. The host plays the
 * wallpaper manager's part on a 480 by 800 surface, advances the main looper, reads the engine's
 * private fields by reflection and returns the GL calls of the last frame. Preferences are written
 * with set before show, because each host builds a new engine; one test writes them while the
 * engine runs. Each test ends with hide, or with onDestroy once the surface is already gone.
 */
package com.velritra.coligma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ColigmaTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void set(String key, String value) {
		// commit finishes the write before it returns, so the value is in place when the next
		// engine is built or the running one reacts.
		context.getSharedPreferences(Coligma.SHARED_PREFS_NAME, 0).edit().putString(key, value).commit();
	}

	private static Set<Integer> colors(List<ColigmaParticle> particles) {
		Set<Integer> colors = new HashSet<>();
		for (ColigmaParticle p : particles) {
			// color is a private field of the particle, so it is read by reflection.
			colors.add((Integer) WallpaperHost.get(p, "color"));
		}
		return colors;
	}

	@Test
	public void wallpaperRuns() {
		WallpaperHost host = new WallpaperHost().show();
		host.run(1000);
		int swaps = EGLContext.swaps.get();
		host.run(1000);
		// The swap count must rise between the two runs, which shows that frames keep coming after
		// the first second.
		assertTrue(swaps > 0 && EGLContext.swaps.get() > swaps);
		String[] textures = WallpaperHost.textures();
		List<String> frame = WallpaperHost.lastFrame();
		// textures() gives the seven names from glGenTextures, with the background's at index 6.
		// 3553 is GL_TEXTURE_2D, and right after the bind comes a draw of two triangles, six
		// vertices.
		int background = frame.indexOf("glBindTexture(3553, " + textures[6] + ")");
		assertEquals("glDrawArrays(4, 0, 6)", frame.get(background + 1));
		assertTrue(WallpaperHost.particlesDrawn() > 0);
		for (int i = 0; i < frame.size(); i++) {
			if (frame.get(i).startsWith("glRotatef")) {
				String bound = frame.get(i + 1);
				// Each particle is drawn as glRotatef, then a bind of one of the six particle
				// textures, then the same six-vertex draw. substring(20, ...) cuts off
				// "glBindTexture(3553, " and the closing bracket, leaving only the name.
				assertTrue(bound, Arrays.asList(textures).subList(0, 6).contains(bound.substring(20, bound.length() - 1)));
				assertEquals("glDrawArrays(4, 0, 6)", frame.get(i + 2));
			}
		}
		host.hide();
	}

	@Test
	public void streamKindPicksParticles() {
		for (int kind = -1; kind <= 8; kind++) {
			if (kind == 7) {
				continue; // battery: batteryPicksParticleColour
			}
			set("set_always_gen", "" + kind);
			WallpaperHost host = new WallpaperHost().show();
			host.run(3000);
			List<ColigmaParticle> alive = host.alive();
			Set<Integer> colors = colors(alive);
			// -1 makes no stream, and 0 to 5 give that single colour. 6 mixes several of them. 8
			// gives colours 0 and 2 with charge m = colour - 1, so -1 and +1.
			if (kind == -1) {
				assertTrue(alive.isEmpty());
			} else if (kind <= 5) {
				assertEquals(Set.of(kind), colors);
			} else if (kind == 6) {
				assertTrue(colors.toString(), colors.size() > 1 && Set.of(0, 1, 2, 3, 4, 5).containsAll(colors));
			} else {
				assertEquals(Set.of(0, 2), colors);
				for (ColigmaParticle p : alive) {
					assertEquals((Integer) WallpaperHost.get(p, "color") - 1, p.m, 0);
				}
			}
			host.hide();
		}
	}

	@Test
	public void streamStartsAtItsOrigin() {
		for (int origin = 0; origin <= 2; origin++) {
			set("set_always_origin", "" + origin);
			WallpaperHost host = new WallpaperHost().show();
			// speed is what one update adds to t, so a particle whose t equals it was made in this
			// frame.
			float speed = (Float) WallpaperHost.get(host.engine, "speed");
			Set<Float> xs = new HashSet<>();
			for (int frame = 0; frame < 40; frame++) {
				host.run(40);
				for (ColigmaParticle p : host.alive()) {
					if (p.t == speed) { // made in this frame: undo its one step
						// update moves by the old velocity and then damps it by 0.985. So the old
						// vx is vx / 0.985, and the start is x minus that.
						float x = p.x - p.vx / 0.985f;
						float y = p.y - p.vy / 0.985f;
						xs.add(x);
						// Origin 0 is the screen centre (240, 400), 1 is any point on the screen,
						// and 2 is a varying x on the bottom edge y = 800.
						if (origin == 0) {
							assertEquals(240, x, 0.01);
							assertEquals(400, y, 0.01);
						} else {
							assertTrue(x > -0.01 && x < 480);
							assertTrue(origin == 2 ? Math.abs(y - 800) < 0.01 : y > -0.01 && y < 800);
						}
					}
				}
			}
			// Over 40 frames the centre origin gives one start x, and the other two give more than
			// three.
			assertTrue(origin == 0 ? xs.size() == 1 : xs.size() > 3);
			host.hide();
		}
	}

	@Test
	public void amountSpeedAndSizeScaleParticles() {
		set("set_amount", "2");
		set("set_speed", "0.5");
		set("set_size", "0.5");
		WallpaperHost host = new WallpaperHost().show();
		int before = host.alive().size();
		// At amount 2 a tap adds 20 particles, and alive lists newest first, so the first 20 are
		// the tap's.
		host.engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false);
		List<ColigmaParticle> alive = host.alive();
		assertEquals(before + 20, alive.size());
		// sf is width plus height over 1000, here 1.28. Each new particle's speed is 0.5 * 1.28 *
		// 8 = 5.12, and its size over sf * 0.5 lies in [50, 100).
		float sf = (480 + 800) / 1000f;
		for (ColigmaParticle p : alive.subList(0, 20)) {
			assertEquals(0.5f * sf * 8, Math.hypot(p.vx, p.vy), 0.001);
			float size = (Float) WallpaperHost.get(p, "size") / (sf * 0.5f);
			assertTrue(size >= 49.99f && size < 100);
		}
		host.hide();
	}

	@Test
	public void deadParticlesAreDropped() {
		WallpaperHost host = new WallpaperHost().show();
		host.run(8000);
		float speed = (Float) WallpaperHost.get(host.engine, "speed");
		ColigmaParticle head = (ColigmaParticle) WallpaperHost.get(host.engine, "particles");
		// Every particle left after the node in particles was still alive before the last step, so
		// dead ones leave the list within a frame.
		for (ColigmaParticle p = head.next; p != null; p = p.next) {
			assertTrue(p.t - speed < p.lt); // alive before the last frame's step
		}
		host.hide();
	}

	/** Asserts the pull of the gravity point at (x, y) on probes next to it, with ax and ay off. */
	private static void assertPointAt(ColigmaGravity gravity, int x, int y, float sign, boolean whirl) {
		gravity.ax = 0;
		gravity.ay = 0;
		ColigmaParticle right = new ColigmaParticle(x + 1, y, 0, 0, 0, 1, 100, 0, 0);
		ColigmaParticle above = new ColigmaParticle(x, y + 1, 0, 0, 0, 1, 100, 0, 0);
		gravity.apply(right, 1);
		gravity.apply(above, 1);
		// With sign 1 the point attracts: the probe on its right moves left and the one above
		// moves down. With whirl on, the right probe also gains a y velocity.
		assertTrue(sign * right.vx < 0);
		assertTrue(sign * above.vy < 0);
		assertEquals(whirl, right.vy != 0);
	}

	@Test
	public void tapAndDragPullAndSpray() {
		set("set_tap_gen", "3");
		WallpaperHost host = new WallpaperHost().show();
		// With FLAG_NOT_TOUCHABLE clear, the engine's window receives touch events.
		assertEquals(0, (Integer) WallpaperHost.get(host.engine, "mWindowFlags")
				& android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		int before = host.alive().size();
		host.engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false);
		// A tap's y is flipped in the 800 tall field (800 - 1 - 200 = 599), and its x is kept.
		assertPointAt(host.gravity(), 100, 599, 1, true);
		// A drag moves the point to (300, 800 - 1 - 100 = 699).
		host.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300, 100, 0));
		assertPointAt(host.gravity(), 300, 699, 1, true);
		List<ColigmaParticle> alive = host.alive();
		// The tap and the drag each spray 10 particles of tap colour 3. The drag's particles are
		// newest and start exactly on the point.
		assertEquals(before + 20, alive.size());
		assertEquals(Set.of(3), colors(alive.subList(0, 20)));
		for (ColigmaParticle p : alive.subList(0, 10)) {
			assertEquals(300, p.x, 0);
			assertEquals(699, p.y, 0);
		}

		set("set_tap_grav", "-500");
		// With tap_grav at -500, a drop makes a point that pushes away and does not whirl.
		host.engine.onCommand(WallpaperManager.COMMAND_DROP, 100, 200, 0, null, false);
		assertPointAt(host.gravity(), 100, 599, -1, false);
		host.hide();
	}

	@Test
	public void tiltAndCompassMoveGravityUntilStopped() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadow.addSensor(accelerometer);
		shadow.addSensor(magnetometer);
		WallpaperHost host = new WallpaperHost().show();
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 3, 4, 0 }).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, 0, 5 }).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { 0, -6, 8 }).build());
		// The accelerometer's 3 and 4 arrive as ax -0.3 and ay -0.4. The compass values are
		// checked after the second magnetometer reading.
		assertEquals(-0.3f, host.gravity().ax, 1e-6);
		assertEquals(-0.4f, host.gravity().ay, 1e-6);
		assertEquals(0, host.gravity().mx, 1e-6);
		assertEquals(0.3f, host.gravity().my, 1e-6);

		host.prefs.edit().putBoolean("set_follow_orientation", false).commit();
		// Turning follow_orientation off unregisters only the accelerometer, and turning the
		// magnetometer off too leaves no listener.
		assertFalse(shadow.hasListener(host.engine, accelerometer));
		assertTrue(shadow.hasListener(host.engine, magnetometer));
		host.prefs.edit().putBoolean("set_use_magnetometer", false).commit();
		assertFalse(shadow.hasListener(host.engine));
		host.hide();
	}

	@Test
	public void hiddenOrScreenOffStopsSensorsAndFrames() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		WallpaperHost host = new WallpaperHost().show();
		// Three ways to stop, each paired with its restart: hiding, screen off, and losing the
		// surface, which has no restart here.
		Runnable[] stops = {
			() -> host.engine.onVisibilityChanged(false),
			() -> context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)),
			() -> host.engine.onSurfaceDestroyed(host.holder) };
		Runnable[] starts = {
			() -> host.engine.onVisibilityChanged(true),
			() -> context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)),
			() -> { } };
		for (int i = 0; i < stops.length; i++) {
			stops[i].run();
			host.run(100);
			assertFalse(shadowOf(sensors).hasListener(host.engine));
			long frames = (Long) WallpaperHost.get(host.engine, "frameCount");
			host.run(1000);
			// While stopped, frameCount must not move through a second of looper time.
			assertEquals(frames, WallpaperHost.get(host.engine, "frameCount"));
			starts[i].run();
			host.run(1000);
			if (i < 2) {
				assertTrue(shadowOf(sensors).hasListener(host.engine));
				// After a restart, a second of looper time must give at least 25 more frames.
				assertTrue((Long) WallpaperHost.get(host.engine, "frameCount") >= frames + 25);
			}
		}
		// The last stop already destroyed the surface, so only onDestroy is left to call.
		host.engine.onDestroy();
	}

	/** The glTranslatef and glScalef of the background quad in the last frame, or null when none was drawn. */
	private static String background() {
		List<String> frame = WallpaperHost.lastFrame();
		// 3042 is GL_BLEND. Blending is turned off just before the background quad, and its
		// translate and scale follow.
		int i = frame.indexOf("glDisable(3042)");
		return i < 0 ? null : frame.get(i + 1) + " " + frame.get(i + 2);
	}

	/** Robolectric's MediaStore answers any uri with a blank 100x100 image: this takes the platform's own. */
	@Implements(MediaStore.Images.Media.class)
	public static class PlatformMedia {
	}

	@Test
	@Config(shadows = PlatformMedia.class)
	public void backgroundIsDrawnAsChosenAndSlides() throws Exception {
		File png = new File(context.getCacheDir(), "wide.png"), square = new File(context.getCacheDir(), "square.png");
		try (FileOutputStream out = new FileOutputStream(png); FileOutputStream sq = new FileOutputStream(square)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, sq);
		}
		Uri revoked = Uri.parse("content://gallery/revoked.png"); // read permission lost since it was picked
		// Opening this uri throws SecurityException, as a provider does once read permission is
		// gone.
		shadowOf(context.getContentResolver()).registerInputStreamSupplier(revoked, () -> { throw new SecurityException("Permission Denial"); });
		// Type -1 draws no background, and type 0 draws an 800 square centred at (400, 400). The
		// 200 by 100 picture scaled to 800 tall is 1600 by 800, centred at (800, 400). The missing
		// file and the revoked uri draw the type 0 quad instead of failing, and so does the 1024
		// square scaled to 800.
		String[][] cases = {
			{ "-1", null, null },
			{ "0", null, "glTranslatef(400.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)" },
			{ "1", Uri.fromFile(png).toString(), "glTranslatef(800.0, 400.0, 0.0) glScalef(800.0, 400.0, 1.0)" },
			{ "1", Uri.fromFile(new File(png + ".gone")).toString(), "glTranslatef(400.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)" },
			{ "1", revoked.toString(), "glTranslatef(400.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)" },
			{ "1", Uri.fromFile(square).toString(), "glTranslatef(400.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)" } };
		for (String[] c : cases) {
			set("set_bgtype", c[0]);
			set("bgpath", c[1]);
			WallpaperHost host = new WallpaperHost().show();
			host.run(100);
			assertEquals(c[0] + " " + c[1], c[2], background());
			host.hide();
		}

		set("set_bgtype", "0");
		WallpaperHost host = new WallpaperHost().show();
		// xOffset 1 with step 0.25 slides the 800 wide quad until its right edge meets the 480
		// wide screen: 480 - 400 = 80.
		host.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
		host.run(100);
		assertEquals("glTranslatef(80.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)", background());
		// With an offset step of 0 the quad is centred instead: 480 / 2 = 240.
		host.engine.onOffsetsChanged(1, 0, 0, 0, 0, 0);
		host.run(100);
		assertEquals("glTranslatef(240.0, 400.0, 0.0) glScalef(400.0, 400.0, 1.0)", background());
		host.hide();
	}

	@Test
	public void batteryPicksParticleColour() {
		set("set_always_gen", "-1");
		set("set_tap_gen", "7");
		WallpaperHost host = new WallpaperHost().show();
		// Each pair is a battery level and the colour a tap then sprays under set_tap_gen 7. The
		// stream is off, so only tapped particles are new.
		int[][] levels = { { 20, 0 }, { 50, 3 }, { 90, 1 } };
		for (int[] level : levels) {
			context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level[0]));
			// Lets the broadcast reach the engine before the tap.
			host.run(40);
			host.engine.onCommand(WallpaperManager.COMMAND_TAP, 100, 200, 0, null, false);
			assertEquals(Set.of(level[1]), colors(host.alive().subList(0, 10)));
		}
		host.hide();
	}

	@Test
	public void settingChangedWhileRunningReachesTheEngine() {
		WallpaperHost host = new WallpaperHost().show();
		host.run(1000);
		set("set_borders", "2");
		set("set_always_gen", "-1");
		set("set_bgtype", "-1");
		// borders follows the preference at once, without a new show.
		assertEquals(2, host.gravity().borders);
		int alive = host.alive().size();
		host.run(1000);
		// With the stream off the count cannot grow, and with set_bgtype -1 the next frame has no
		// background.
		assertTrue(host.alive().size() <= alive);
		assertEquals(null, background());
		host.hide();
	}
}
