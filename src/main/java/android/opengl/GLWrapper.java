/*
 * Declares a hook that takes a GL object and returns the one to use.
 */
package android.opengl;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
	GL wrap(GL gl);
}
