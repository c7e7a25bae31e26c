/*
 * A single particle that moves, spins and shrinks to nothing over its lifetime lt, and links to
 * the following particle through next.
 */
package com.velritra.coligma;

import javax.microedition.khronos.opengles.GL10;

public class ColigmaParticle {
	public float x;
	public float y;
	public float vx;
	public float vy;
	private int color;
	private float size;
	public float t;
	public int lt;
	private float r;
	public float m;
	public ColigmaParticle next;

	public ColigmaParticle(float x, float y, float vx, float vy, int color, float size, int lt, float r, float m) {
		this.x = x;
		this.y = y;
		this.vx = vx;
		this.vy = vy;
		this.color = color;
		this.size = size;
		this.t = 0.0f;
		this.lt = lt;
		this.r = r;
		this.m = m;
		this.next = null;
	}

	public void update (ColigmaGravity g, float speed) {
		t += speed;
		g.apply(this, speed);
		// Position advances by the full velocity whatever speed is, then velocity decays by 1.5
		// percent per update.
		x += vx;
		y += vy;
		r += 3.0f;
		vx *= 0.985f;
		vy *= 0.985f;
	}

	public void draw(GL10 gl, int[] textures) {
		if (t < lt) {
			gl.glPushMatrix();
			gl.glTranslatef(x, y, 0);
			// Scale shrinks linearly with age; at t equal to half of lt the sprite is drawn at
			// half of size.
			gl.glScalef(size * (1.0f - t / lt), size * (1.0f - t / lt), 1.0f);
			gl.glRotatef(r, 0, 0, 1);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[color]);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
			gl.glPopMatrix();
		}
	}
}
