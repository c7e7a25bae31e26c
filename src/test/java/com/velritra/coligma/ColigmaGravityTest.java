/*
 * Checks how ColigmaGravity changes a particle's velocity on a 480 by 800 field, and how a
 * ColigmaParticle updates and draws. The step and pull helpers build one probe particle, call
 * apply once with a factor of 1 and read its state back. JUnit makes a new test object for each
 * test, so each test starts with a fresh gravity.
 */
package com.velritra.coligma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gles_jni.EGLContextImpl;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;

public class ColigmaGravityTest {
	private final ColigmaGravity gravity = new ColigmaGravity(0, 0, 480, 800);

	/** x, y, vx, vy of a particle after one step of the gravity's borders. */
	private float[] step(float x, float y, float vx, float vy) {
		ColigmaParticle p = new ColigmaParticle(x, y, vx, vy, 0, 1, 100, 0, 0);
		gravity.apply(p, 1);
		return new float[] { p.x, p.y, p.vx, p.vy };
	}

	@Test
	public void bordersLetThroughBounceOrWrap() {
		// With the default borders, a particle about to cross the edge keeps both its place and
		// its velocity.
		assertArrayEquals(new float[] { 478, 1, 5, -5 }, step(478, 1, 5, -5), 0);
		gravity.borders = gravity.BORDER_BOUNCE;
		// 478 + 5 passes 480 and 1 - 5 falls below 0, so bounce flips both velocity parts and
		// leaves the place alone.
		assertArrayEquals(new float[] { 478, 1, -5, 5 }, step(478, 1, 5, -5), 0);
		assertArrayEquals(new float[] { 2, 798, 5, -5 }, step(2, 798, -5, 5), 0);
		assertArrayEquals(new float[] { 100, 100, 5, -5 }, step(100, 100, 5, -5), 0);
		gravity.borders = gravity.BORDER_WRAP;
		// Wrap instead moves the place by the field size and keeps the velocity: 478 - 480 = -2
		// and 1 + 800 = 801.
		assertArrayEquals(new float[] { -2, 801, 5, -5 }, step(478, 1, 5, -5), 0);
		assertArrayEquals(new float[] { 482, -2, -5, 5 }, step(2, 798, -5, 5), 0);
	}

	private float[] pull(float x, float y) {
		float[] p = step(x, y, 0, 0);
		return new float[] { p[2], p[3] };
	}

	@Test
	public void gravityPointsPullWhirlAndEnd() {
		gravity.addPoint(1, 100, 100, 50, 0, false);
		// The probe is 10 right of the point, so 50 * -10 / 10^2 = -5 pulls it back to the left.
		assertArrayEquals(new float[] { -5, 0 }, pull(110, 100), 1e-5f); // mass * dx / r^2
		assertArrayEquals(new float[] { 0, 0 }, pull(100, 100), 0);
		gravity.removePoint(1);
		assertArrayEquals(new float[] { 0, 0 }, pull(110, 100), 0);

		// Adding and then removing point 1 must leave point 2 in place; point 2 has mass 40, a
		// fifth argument of 4 and whirl on.
		gravity.addPoint(2, 100, 100, 40, 4, true);
		gravity.addPoint(1, 100, 100, 50, 0, false);
		gravity.removePoint(1);
		for (int t = 1; t < 4; t++) { // grows with its age t / lt, whirling at 1.1 times the pull
			// The full pull 10 above the point is 40 * -10 / 100 = -4. At age t it is -4 * t / 4 =
			// -t in y, and the whirl adds 1.1 times that in x.
			assertArrayEquals(new float[] { -1.1f * t, -t }, pull(100, 110), 1e-5f);
		}
		assertArrayEquals(new float[] { 0, 0 }, pull(100, 110), 0);
		gravity.addPoint(3, 100, 100, 50, 0, false); // takes the ended point's place, once
		// Point 3 pulls 50 * -10 / 100 = -5 in y, with no whirl.
		assertArrayEquals(new float[] { 0, -5 }, pull(100, 110), 1e-5f);
	}

	@Test
	public void tiltPullsAllAndCompassOnlyCharged() {
		gravity.ax = 0.1f;
		gravity.ay = -0.2f;
		gravity.mx = 0.3f;
		gravity.my = 0.4f;
		for (int m = -1; m <= 1; m++) {
			ColigmaParticle p = new ColigmaParticle(100, 100, 0, 0, 0, 1, 100, 0, m);
			gravity.apply(p, 2);
			// Tilt reaches every charge, the compass is scaled by the charge m, and both are
			// multiplied by the factor 2. For m = -1 this gives vx = (0.1 - 0.3) * 2 = -0.4.
			assertEquals((0.1f + m * 0.3f) * 2, p.vx, 1e-6);
			assertEquals((-0.2f + m * 0.4f) * 2, p.vy, 1e-6);
		}
	}

	@Test
	public void particleAgesMovesAndFades() {
		ColigmaParticle p = new ColigmaParticle(10, 20, 2, -4, 3, 8, 4, 0, 0);
		p.update(gravity, 1.5f);
		// update adds the step 1.5 to t and moves by the old velocity (10 + 2, 20 - 4). It then
		// damps the velocity by 0.985.
		assertArrayEquals(new float[] { 1.5f, 12, 16, 2 * 0.985f, -4 * 0.985f }, new float[] { p.t, p.x, p.y, p.vx, p.vy }, 1e-6f);
		// EGLContextImpl's GL10 records each call as text in EGLContext.glCalls, so clearing the
		// list first makes the indexes count from this draw.
		GL10 gl = (GL10) new EGLContextImpl(0).getGL();
		EGLContext.glCalls.clear();
		p.draw(gl, new int[] { 10, 11, 12, 13, 14, 15, 16 });
		assertEquals("glScalef(5.0, 5.0, 1.0)", EGLContext.glCalls.get(2));
		// 3553 is GL_TEXTURE_2D, and 13 is entry 3 of the texture names passed in.
		assertEquals("glBindTexture(3553, 13)", EGLContext.glCalls.get(4));
		p.update(gravity, 2.5f);
		EGLContext.glCalls.clear();
		p.draw(gl, new int[7]);
		// The second update brings t to 1.5 + 2.5 = 4, and draw then makes no GL call at all.
		assertEquals(0, EGLContext.glCalls.size());
	}
}
