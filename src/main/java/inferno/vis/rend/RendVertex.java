/*
 * Draws each mesh vertex as a 4-pixel grey point, under the component's animation transform when
 * one exists, and skips vertices whose component is hidden. The grey level pulses over time.
 */
package inferno.vis.rend;

import inferno.data2.Vertex;
import inferno.sim.KB;
import inferno.vis.GLView;

import javax.vecmath.Matrix4d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

/** A renderer class that handles individual vertices. */
public class RendVertex implements IRenderer<Vertex> {

	public RendVertex() {

	}

	/**
	 * Phase of the pulse, shared by every vertex this instance draws; it advances 0.0005 per draw.
	 */
	private double sinArg = 0;

	@Override
	public AABox getBounds(Vertex t) {
		return new AABox(t.p, t.p);
	}

	@Override
	public void renderOpaque(GLView view, KB kb, Vertex t) throws Exception {
		if (!RenderUtil.isComponentVisible(view, kb, t.t))
			return;

		// ///////////////////////////////////////////////////////////
		// / Apply animation transform
		// ///////////////////////////////////////////////////////////
		Matrix4d xform = RenderUtil.getAnimXform(view, kb, t.t);

		// The matrix is pushed only when there is a transform, so the pop below is guarded by the
		// same test.
		if (xform != null) {
			GL11.glPushMatrix();
			GL11.glMultMatrix(RenderUtil.toGLTransform(xform));
		}

		// Pulse the point's grey level a little on every render
		double b = Math.abs(Math.sin(sinArg));
		sinArg += 0.0005;
		GL11.glColor3d(b, b, b);
		GL11.glPointSize(4);
		GL11.glBegin(GL11.GL_POINTS);
		GL11.glVertex3d(t.p.x, t.p.y, t.p.z);
		GL11.glEnd();

		if (xform != null) {
			GL11.glPopMatrix();
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, Vertex t) throws Exception {
	}
}
