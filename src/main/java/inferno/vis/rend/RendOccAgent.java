/*
 * Draws a simulated occupant agent in an OpenGL view. renderOpaque draws debug geometry for a
 * selected agent only: its planned path and the curve toward its current seek point.
 * renderTranslucent draws the agent's body at its display location, rotated to its heading; it
 * also draws whisker debug lines and clears them. Circle and disk shapes are compiled once into
 * display lists and replayed under a scale. Both render passes read the occupant under its
 * monitor, so debug props and the path are read while holding the same lock.
 */
package inferno.vis.rend;

import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.Color;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.opengl.GL11;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendOccAgent implements IRenderer<OccAgent> {
	/**
	 * Display list ids stay -1 until first use; each getter compiles its list lazily, so GL calls
	 * happen only inside a live context.
	 */
	private int d_outlineId;
	
	private int d_diskId = -1;
	private static int s_bangList = -1;
	
	public static class FULL_PATH_FILTER {};
	public static class COLOR_PRIORITY_FILTER {};

	public RendOccAgent() {
		d_outlineId = -1;
	}

	/**
	 * The compiled outline is a unit circle plus a radius line along +X; after the heading
	 * rotation that line marks which way the agent faces.
	 */
	private int getOutline() {
		if (d_outlineId == -1) {
			d_outlineId = GL11.glGenLists(1);
			GL11.glNewList(d_outlineId, GL11.GL_COMPILE);
			renderCircle(1, 36);
			GL11.glBegin(GL11.GL_LINES);
			GL11.glVertex3d(0,0,0); GL11.glVertex3d(1,0,0);
			GL11.glEnd();
			GL11.glEndList();
		}
		return d_outlineId;
	}
	
	private int getDisk() {
		if (d_diskId == -1) {
			d_diskId = GL11.glGenLists(1);
			GL11.glNewList(d_diskId, GL11.GL_COMPILE);
			renderDisk(1);
			GL11.glEndList();
		}
		return d_diskId;
	}
	
	/**
	 * Shared by every instance; it is rebuilt when glIsList says the id is no longer a list, for
	 * example in a new GL context.
	 */
	private static int getBangList() {
		if (s_bangList == -1 || !GL11.glIsList(s_bangList)) {
			s_bangList = GL11.glGenLists(1);
			GL11.glNewList(s_bangList, GL11.GL_COMPILE);
			Color3f clrBang = new Color3f(1,0.8f,0.8f);
			GL11.glColor3f(clrBang.x, clrBang.y, clrBang.z);
			renderDisc2(0.5, 1, 36);
			GL11.glEndList();		
		}
		return s_bangList;
	}

	@Override
	public void renderOpaque(GLView view, KB kb, OccAgent t) throws Exception {
		if (kb.getProps().isNull())
			return;
		
		final double Z_OFFSET = 0.05;
		double myDisplayRadius  = t.getRadius();
		synchronized (t.getOcc()) {
			if (t.isSelected()) {
				// ///////////////////////////////////////////////////////////
				// / PATH-SEEK VIS
				// ///////////////////////////////////////////////////////////

				Point3d ptDesired = kb.getProps().getDbgP3D(t.getOcc(), "pt_seek");
				GL11.glColor3d(0.9, 0.2, 0.2);
				
				PathFollow pathFollow = t.getPathFollow();
				// The path is drawn only when the agent has a path to follow; the seek-point
				// marker below is drawn regardless.
				if (pathFollow != null && pathFollow.getPath() != null) {					
					// ///////////////////////////////////////////////////////////
					// / Draw path that agent planned
					// ///////////////////////////////////////////////////////////
					int nAgentSeekPts = pathFollow.getPath().getNumPoints(false);

					// ///////////////////////////////////////////////////////////
					// / ALTERNATE DRAW PATH: unless filtered, include the
					// points beyond the agent's own seek points
					// ///////////////////////////////////////////////////////////
					boolean showFullPath = !view.getFilters().isFilteringAllOf(FULL_PATH_FILTER.class);
					
					// Build array of path points we may wish to display
					int nSubsetPathPoints = showFullPath ? pathFollow.getPath().getNumPoints(true) : nAgentSeekPts;					
					IPathSeek[] calls = new IPathSeek[nSubsetPathPoints];
					for(int i=0; i<calls.length; i++)
						calls[i] = pathFollow.getPath().pointAt(i);
					
					// Drawing starts at the path point whose seek position equals the debug
					// "pt_seek" point. If no point matches, nothing is drawn; if there is no seek
					// point at all, drawing starts at the first point.
					int iPt = -1;
					// Look for current point (if we have one) and draw from there
					for(int i=0; i<calls.length; i++) {
						if (calls[i].getSeekPt().p.equals(ptDesired)) {
							iPt = i;
							break;
						}
					}
					if (ptDesired == null)
						iPt = 0;
					
					if (iPt != -1) {
						GL11.glColor3d(0.9, 0.2, 0.2);
						point( calls[iPt].getSeekPt().p );
						for(int i=iPt; i<(calls.length-1); i++) {
							lineTo(calls[i].getSeekPt().p, calls[i+1].getSeekPt().p);
							if ((i+1) == nAgentSeekPts)
								GL11.glColor3d(0.9, 0.2, 0.9);
							point( calls[i+1].getSeekPt().p );
						}
					}
				}
				// ///////////////////////////////////////////////////////////

				if (ptDesired != null) {
					// Draw the position we're trying to seek to
					GL11.glColor3d(0.2,0.8,0.2);
					// Saves line state so the 3-pixel width does not leak into later drawing; the
					// matching pop follows the circle.
					GL11.glPushAttrib(GL11.GL_LINE_BIT);
					GL11.glLineWidth(3);

					// Draw the seek line
					IParametric3D lineSeek = t.getSeekCurve();
					if (lineSeek instanceof LineSeg3D) {
						LineSeg3D lineSeg = (LineSeg3D) lineSeek; 
						lineTo(lineSeg.p1, lineSeg.p2);
					} else {
						// A non-straight seek curve is approximated by 15 chords, each from
						// get(i/15) to get((i+1)/15), covering f from 0 to 1.
						final int NUM_SEG = 15;
						for(int i=0; i<NUM_SEG; i++) {
							double f = (double)i / (double)NUM_SEG;
							Point3d ptF = lineSeek.get(f);
							Vector3d vOfs = Util3D.vector(ptF, lineSeek.get((double)(i+1) / (double)NUM_SEG));
							lineSeg(ptF, vOfs);
						}
					}
					
					GL11.glPushMatrix();
					GL11.glTranslated(ptDesired.x, ptDesired.y, ptDesired.z + Z_OFFSET);
					// Marks the seek target with a ring one fifth of the agent's display radius,
					// lifted slightly to sit above the floor.
					renderCircle(myDisplayRadius * 0.2, 16);
					GL11.glPopMatrix();
					GL11.glPopAttrib();
				}
			}
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, OccAgent t) {
		if (kb.getProps().isNull())
			return;
		
		Point3d ptDisplay = t.getOcc().getDisplayLoc();

		final double Z_OFFSET = 0.05;

		Color clrAgent = toColor(t.getOcc().visColor);
		Color clrOutline = new Color(0.f, 0.f, 0.53f);

		GL11.glPushMatrix();
		// Face the heading, rotating about Z-axis
		double arg = 0;
		Vector3d vFacing;
		
		vFacing = t.getDirFacing();
		// The heading is the angle from +X to the facing vector about +Z, in 0..2π; glRotatef
		// needs degrees, hence the 180/π factor.
		arg = Util3D.angle0To2PI(new Vector3d(1,0,0), vFacing, new Vector3d(0,0,1));
		
		// Loading identity makes the translation absolute rather than relative to whatever was on
		// the stack; the pop below restores the prior matrix.
		GL11.glLoadIdentity();
		GL11.glTranslated(ptDisplay.x, ptDisplay.y, ptDisplay.z + Z_OFFSET);
		GL11.glRotatef((float) (arg * 180.f / Math.PI), 0, 0, 1);

		if (t.isSelected()) {
			clrAgent = Color.YELLOW;
		}

		// Draw a disc representing the radius of the given entity
		if (!view.getFilters().isFilteringAllOf(COLOR_PRIORITY_FILTER.class)) {
			double priority = t.getPriority(kb);
			if (priority >= 0 && priority < 0.5) {
				clrAgent = Color.BLUE;
			} else if (priority >= 0.5 && priority < 1) {
				clrAgent = Color.GREEN;
			} else if (priority >= 1 && priority < 1.5) {
				clrAgent = Color.YELLOW;
			} else if (priority >= 1.5 && priority < 2) {
				clrAgent = Color.ORANGE;
			} else {
				clrAgent = Color.RED;
			}
		}
		double collisionRadius = t.getCollisionRadius();		
		double myDisplayRadius = t.getRadius();
		
		// Magic wand circle
		GL11.glScaled(myDisplayRadius, myDisplayRadius, myDisplayRadius);
		GL11.glColor3ub((byte) clrOutline.getRed(),
				(byte) clrOutline.getGreen(), (byte) clrOutline.getBlue());
		GL11.glCallList(getOutline());
		
		if (kb.getProps().isDbgDefined(t.getOcc(), "geom_collide")
				&& kb.getProps().getDbgBool(t.getOcc(), "geom_collide")) {
			GL11.glColor4d(1.0, 0.3, 0.3, 0.5);
			GL11.glCallList(getDisk());
		}

		// Scaling again by collision/display gives a net scale equal to the collision radius.
		// Example: display 0.5 and collision 0.25 give a factor of 0.5, so the inner disk has
		// radius 0.25.
		double scaleFactor = collisionRadius / myDisplayRadius;
		GL11.glScaled(scaleFactor, scaleFactor, scaleFactor);
		// Alpha 128 is about 0.5 opacity, so the body is drawn half-transparent.
		glColor4(clrAgent.getRed(), clrAgent.getGreen(), clrAgent.getBlue(), 128);
		GL11.glCallList(getDisk());		
		GL11.glColor3ub((byte) clrOutline.getRed(),
				(byte) clrOutline.getGreen(), (byte) clrOutline.getBlue());
		GL11.glCallList(getOutline());

		GL11.glPopMatrix();

		// Link fwd and back wisk end points to their origin
		synchronized (t.getOcc()) {
			Occupant occ = t.getOcc();
			if (kb.getProps().getDbgP3D(occ, "ptWiskOrigin") != null) {
				GL11.glColor4d(1, 1, 1, 0.5);
				
				lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"), 
						kb.getProps().getDbgP3D(occ, "ptWiskLeft"));
				lineTo(kb.getProps().getDbgP3D(occ, "ptWiskLeft"), 
						kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
				GL11.glColor4d(1, 1, 1, 0.5);
				lineTo(kb.getProps().getDbgP3D(occ, "ptWiskOrigin"), 
						kb.getProps().getDbgP3D(occ, "ptWiskRight"));
				lineTo(kb.getProps().getDbgP3D(occ, "ptWiskRight"), 
						kb.getProps().getDbgP3D(occ, "ptWiskAhead"));
				
				// cleanup
				kb.getProps().setDbg(occ, "ptWiskOrigin", null);
				kb.getProps().setDbg(occ, "ptWiskAhead", null);
				kb.getProps().setDbg(occ, "ptWiskLeft", null);
				kb.getProps().setDbg(occ, "ptWiskRight", null);
			}
		}
	}

	/**
	 * Takes 0..255 channel values and maps them to 0..1 doubles.
	 */
	private static void glColor4(int r, int g, int b, int a) {
		GL11.glColor4d(r/255.0 , g/255.0 , b/255.0 , a/255.0);
	}
	
	private void rendTouchingTris(OccAgent t) {
		Tri tri;
		synchronized (t.getOcc()) {
			for (int i = 0;; i++) {
				// Triangles are stored under consecutive keys "touchingtris0", "touchingtris1",
				// and so on; the first missing key ends the loop.
				tri = (Tri) t.getOcc().dbgProps.get("touchingtris" + i);
				if (tri == null)
					break;
				triangle(tri, 0.1, 1.f, 0, 0);
			}
		}
	}

	private void triangle(Tri tri, double z, float r, float g, float b) {
		Point3d
			p1 = tri.v[0].p,
			p2 = tri.v[1].p,
			p3 = tri.v[2].p;

		GL11.glNormal3f(0, 0, 1);
		GL11.glColor3f(r, b, g);
		GL11.glBegin(GL11.GL_TRIANGLES);
		GL11.glVertex3d(p1.x, p1.y, p1.z + z);
		GL11.glVertex3d(p2.x, p2.y, p2.z + z);
		GL11.glVertex3d(p3.x, p3.y, p3.z + z);
		GL11.glEnd();
	}

	/**
	 * All points and lines are lifted 0.01 in z so they draw just above the surface they lie on.
	 */
	private void point(Point3d p) {
		GL11.glBegin(GL11.GL_POINTS);
		GL11.glVertex3d(p.x, p.y, p.z + 0.01);
		GL11.glEnd();
	}

	private void lineTo(Point3d p1, Point3d p2) {
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
		GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
		GL11.glEnd();
	}

	private void lineSeg(Point3d p, Vector3d v) {
		Point3d p2 = new Point3d(p);
		p2.add(v);
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(p.x, p.y, p.z + 0.01);
		GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
		GL11.glEnd();
	}

	private void lineSeg(LineSeg3D lineSeg) {
		Point3d p1 = lineSeg.getP1();
		Point3d p2 = lineSeg.getP2();
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex3d(p1.x, p1.y, p1.z + 0.01);
		GL11.glVertex3d(p2.x, p2.y, p2.z + 0.01);
		GL11.glEnd();
	}

	@Override
	public AABox getBounds(OccAgent t) {
		// The box spans just the collision radius around the display location
		double radius = t.getOcc().getCollisionRadius();
		Point3d ptLoc = t.getOcc().getDisplayLoc();
		Point3d pmin = new Point3d(ptLoc.x - radius, ptLoc.y - radius, ptLoc.z - radius); 
		Point3d pmax = new Point3d(ptLoc.x + radius, ptLoc.y + radius, ptLoc.z + radius);
		return new AABox(pmin, pmax);
	}

	private void renderBox(Box3d box) {
		GL11.glBegin(GL11.GL_QUADS);
		for (Point3d[] face : box.getFaces()) {
			for (int c = 0; c < 4; c++) { // per-corner
				Point3d pt = face[c];
				GL11.glVertex3d(pt.x, pt.y, pt.z);
			}
		}
		GL11.glEnd();
	}

	private static void renderCircle(double radius, int numSegments) {
		GL11.glBegin(GL11.GL_LINE_LOOP);
		double ANG_STEP = 10 * Math.PI / 180.0;
		final int INDEX_MAX = 36;
		// Uses a fixed 36 vertices, 10 degrees apart, whatever numSegments says.
		for (int i = 0; i < INDEX_MAX; i++) {
			double ang = i * ANG_STEP;
			GL11.glVertex2d(Math.cos(ang) * radius, Math.sin(ang) * radius);
		}
		GL11.glEnd();
	}

	private static void renderDisk(double radius) {
		GL11.glBegin(GL11.GL_TRIANGLE_FAN);
		double ANG_STEP = 10 * Math.PI / 180.0;
		final int INDEX_MAX = 36;
		GL11.glVertex2d(0, 0);
		for (int i = 0; i < INDEX_MAX; i++) {
			double ang = i * ANG_STEP;
			GL11.glVertex2d(Math.cos(ang) * radius, Math.sin(ang) * radius);
		}
		// Repeats the angle-0 vertex at 360 degrees to close the fan.
		double ang = INDEX_MAX * ANG_STEP;
		GL11.glVertex2d(Math.cos(ang) * radius, Math.sin(ang) * radius);
		GL11.glEnd();
	}

	private static void renderDisc2(double outerRadius, double innerRadius, int numSegments) {
		GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
		double ANG_STEP = 10 * Math.PI / 180.0;
		final int INDEX_MAX = 36;
		GL11.glVertex2d(0, 0);
		for (int i = 0; i < INDEX_MAX; i++) {
			double ang = i * ANG_STEP;
			GL11.glVertex2d(Math.cos(ang) * outerRadius, Math.sin(ang) * outerRadius);
			GL11.glVertex2d(Math.cos(ang) * innerRadius, Math.sin(ang) * innerRadius);
		}
		double ang = INDEX_MAX * ANG_STEP;
		GL11.glVertex2d(Math.cos(ang) * outerRadius, Math.sin(ang) * outerRadius);
		GL11.glVertex2d(Math.cos(ang) * innerRadius, Math.sin(ang) * innerRadius);
		GL11.glEnd();
	}

	private static Color toColor(Color3b c) {
		return new Color(toColorCC(c.x), toColorCC(c.y), toColorCC(c.z));
	}

	/**
	 * Masking turns a signed byte into 0..255; for example (byte)-56 becomes 200.
	 */
	private static int toColorCC(byte v) {
		return 0xFF & v;
	}
}
