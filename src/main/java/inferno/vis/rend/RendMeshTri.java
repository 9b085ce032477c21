/*
 * Draws each visible mesh triangle as a flat-coloured OpenGL triangle, colouring open ground by
 * crowd density and stairs by a fixed colour, then darkening by the triangle's speed modifier;
 * triangles of animated nodes are drawn under their animation transform.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;

public class RendMeshTri implements IRenderer<Tri>
{
	private static Point3d[] losColors = 
	{
		new Point3d(1.0,1.0,1.0),
		new Point3d(1.0,1.0,0.517),
		new Point3d(1.0,1.0,0.129),
		new Point3d(1.0,0.808,0.0),
		new Point3d(1.0,0.549,0.0),
		new Point3d(1.0,0.259,0.0)
	};

	private Set<ANode> d_elevatorNodes;

	/**
	 * Maps occupants per unit area to an index into losColors; e.g. 2 occupants on an area of 1.5
	 * gives about 1.33, which is at most 1.538, so index 2.
	 */
	private static int getLoS(double density)
	{
		if (density <= 0.828) return 0;
		if (density <= 1.076) return 1;
		if (density <= 1.538) return 2;
		if (density <= 3.588) return 3;
		if (density <= 5.382) return 4;

		return 5;
	}

	@Override
	public void renderOpaque(GLView view, KB kb, Tri tri)
	{
		if (!RenderUtil.isVisible(view, kb, tri.node)) return;

		Point3d color = null;

		if (tri.terrain.isOpen())
		{
			final ANode node = tri.node;
			final double density = node.getNumOccupants()/node.getArea();
			color = losColors[getLoS(density)];
		}
		else if (tri.terrain.isStair())
			color = new Point3d(0.9,0.7,0.6);

		if (tri.getSpeedModifier().allowsMovement(false))
		{
			// Copies before scaling because the density colours are shared static entries that
			// in-place scaling would alter for every later triangle; e.g. a modified speed of 0.5
			// halves each channel, and speeds above 1 leave the colour unchanged.
			color = new Point3d(color);
			final double modifiedSpeed = tri.getSpeedModifier().getAbsoluteSpeed(1.0, false);
			color.scale(Math.min(1.0, modifiedSpeed));
		}

		render(view,kb,tri,color);
	}

	@Override public void renderTranslucent(GLView view, KB kb, Tri tri) {}

	public static void render(GLView view, KB kb, Tri tri, Point3d color)
	{
		Point3d u = tri.v[0].p;
		Point3d v = tri.v[1].p;
		Point3d w = tri.v[2].p;

		boolean isMoving = RenderUtil.isAnimating(view,kb,tri.node);

		// The transform is pushed and popped around the vertices so it affects only this triangle.
		if (isMoving)
		{
			Matrix4d xForm = tri.node.getAnimXform();
			GL11.glPushMatrix();
			GL11.glMultMatrix(RenderUtil.toGLTransform(xForm));
		}

		GL11.glColor3d(color.x, color.y, color.z);

		GL11.glBegin(GL11.GL_TRIANGLES);
		GL11.glVertex3d(u.x, u.y, u.z);
		GL11.glVertex3d(v.x, v.y, v.z);
		GL11.glVertex3d(w.x, w.y, w.z);
		GL11.glEnd();

		if (isMoving)
		{
			GL11.glPopMatrix();
		}
	}

	@Override
	public AABox getBounds(Tri o)
	{
		Point3d u = o.v[0].p;
		Point3d v = o.v[1].p;
		Point3d w = o.v[2].p;

		return new AABox(new Point3d[]{u,v,w});
	}
}
