/*
 * Draws a flat Voronoi density field with fixed-function OpenGL, in up to three layers under a
 * small z offset: a colored density grid, red triangle outlines and XOR-drawn Voronoi cell
 * outlines. The display filters can hide each layer. The density layer first writes the chosen
 * interpolation and search mode into the field. It then samples the field's density on a regular
 * grid over its geometry bounds, maps each sample to a blue-to-red color, and draws the grid as
 * colored quads from vertex arrays. Bounds are cached and recomputed only when a different field
 * object is passed in.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.geom.VorDensityField.Interpolation;
import inferno.geom.VorDensityField.Vertex;
import inferno.sim.KB;
import inferno.vis.DisplayFilter;
import inferno.vis.GLView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.IntBuffer;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.theTimer;

public class RendVorDensityField implements IRenderer<VorDensityField> {
   /**
    * Empty marker classes used only as keys for DisplayFilter.isFilteringAllOf, one per drawable
    * layer.
    */
   public static class VOR_OUTLINE_FILTER {}
   public static class TRI_OUTLINE_FILTER {}
   public static class DENSITY_FILTER {}
   
   /**
    * d_prevField and d_bounds form a one-entry cache keyed on the field's reference, not its
    * contents.
    */
   private IDensityField d_prevField = null;
   private AABox d_bounds = null;
   /**
    * Both settings are written into the field on every density render, so a setter call takes
    * effect on the next frame.
    */
   private Interpolation d_interp = VorDensityField.DEF_INTERP;
   private boolean d_fastSearch = true;

   public void setInterp(VorDensityField.Interpolation i) {
      d_interp = i;
   }
   
   public void setFastSearch(boolean f) {
      d_fastSearch = f;
   }

   @Override
   public AABox getBounds(VorDensityField df) {
      // Recomputes when nothing is cached yet or when a different field object arrives, compared
      // with !=.
      if ((d_bounds == null) || (df != d_prevField))
         d_bounds = calcBounds(df);
      d_prevField = df;
      return d_bounds;
   }

   private static AABox calcBounds(VorDensityField df) {
      AABox box = new AABox();
      // Every vertex is placed at z = 0, so the box has no depth in z.
      for (Vertex v : df.getVerts())
         box.add(new Point3d(v.p.x, v.p.y, 0));
      return box;
   }

   /**
    * tri holds indices into sites; returns false as soon as one indexed site lies outside bnds,
    * and true for an empty tri.
    */
   private static boolean isValid(int[] tri, Point2d[] sites, AABox bnds) {
      for (int i = 0; i < tri.length; ++i) {
         Point2d a = sites[tri[i]];
         if (!bnds.contains(new Point3d(a.x, a.y, 0)))
            return false;
      }
      return true;
   }

   @Override
   public void renderOpaque(GLView view, KB kb, VorDensityField vdf) throws Exception {
        DisplayFilter df = view.getFilters();
        // When all three layers are hidden, returns before any GL state is touched, so no matrix
        // is pushed.
        if (df.isFilteringAllOf(TRI_OUTLINE_FILTER.class) &&
            df.isFilteringAllOf(VOR_OUTLINE_FILTER.class) &&
            df.isFilteringAllOf(DENSITY_FILTER.class))
         return;

      // Resets the per-frame total that getDensity adds each query's elapsed time to.
      d_densityTime = 0;

      glPushMatrix();
      glTranslated(0, 0, 0.027); // small z offset for the field and its outlines
      // Density is drawn first so both outline layers land on top of it.
      if (!df.isFilteringAllOf(DENSITY_FILTER.class))
         renderDensityField(view, kb, vdf);

      if (!df.isFilteringAllOf(TRI_OUTLINE_FILTER.class))
         renderTriOutlines(view, kb, vdf);

      if (!df.isFilteringAllOf(VOR_OUTLINE_FILTER.class))
         renderVorOutlines(view, kb, vdf);
      glPopMatrix();
   }

   private void renderVorOutlines(GLView view, KB kb, VorDensityField vdf) {
      glPushAttrib(GL_POLYGON_BIT | GL_ENABLE_BIT);
      glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
      // XOR with white inverts whatever is already drawn, so outlines stay visible over any
      // density color. GL_ENABLE_BIT in the push restores the logic-op enable and GL_POLYGON_BIT
      // restores the fill mode.
      glEnable(GL_COLOR_LOGIC_OP);
      glLogicOp(GL_XOR);
      glColor3f(1, 1, 1);
      // Each poly is an array of indices into the shared points array of the Voronoi info.
      for (int[] p : vdf.getVoronoiInfo().polys) {
         glBegin(GL_POLYGON);
         for (int pi : p) {
            Point2d sv = vdf.getVoronoiInfo().points[pi];
            glVertex2d(sv.x, sv.y);
         }
         glEnd();
      }
      glPopAttrib();
   }

   private void renderTriOutlines(GLView view, KB kb, VorDensityField vdf) {
      glPushAttrib(GL_POLYGON_BIT);
      glPolygonMode(GL_FRONT_AND_BACK, GL_LINE);
      glColor3f(1, 0, 0);

      final int[] tris = vdf.getTris();
      final Vertex[] verts = vdf.getVerts();
      glBegin(GL_TRIANGLES);
      // tris is a flat index list in which every three entries form one triangle, matching what
      // GL_TRIANGLES consumes.
      for (int i = 0; i < tris.length; ++i) {
         Point2d p = verts[tris[i]].p;
         glVertex2d(p.x, p.y);
      }
      glEnd();
      glPopAttrib();
   }

   private void renderDensityField(GLView view, KB kb, VorDensityField vdf) {
      vdf.setFastSearchesEnabled(d_fastSearch);
      vdf.setInterpolation(d_interp);
      renderDensityFieldSampleGrid(view, kb, vdf);
   }

   /**
    * Colors each vertex by v.val / v.area, clamped to the fixed range 0.55 to 1.88, and lets GL
    * blend the colors across the triangles. A vertex with area 0 or less gets 0, which clamps to
    * the bottom color. For example, an average of 1.215 gives (1.215 - 0.55) / 1.33 = 0.5.
    */
   private void renderDensityFieldTris(GLView view, KB kb, VorDensityField vdf) {
      final Vertex[] verts = vdf.getVerts();
      final int[] tris = vdf.getTris();

      final double[] valRange = {0.55, 1.88};
      final double min = valRange[0];
      final double max = valRange[1];
      System.out.println(min + " -> " + max);
      double scaleVal = max == min ? 0 : 1 / (max - min);

      glPushAttrib(GL_ENABLE_BIT);
      glEnableClientState(GL_VERTEX_ARRAY);
      glEnableClientState(GL_COLOR_ARRAY);
      DoubleBuffer vertices =
         ByteBuffer.allocateDirect(verts.length * 2 * Double.BYTES).order(ByteOrder.nativeOrder()).asDoubleBuffer();
      // Three unsigned color bytes per vertex, in the same order as the vertex coordinates.
      ByteBuffer colors = ByteBuffer.allocateDirect(verts.length * 3).order(ByteOrder.nativeOrder());
      IntBuffer indices = IntBuffer.wrap(tris);

      byte[] color = new byte[3];
      for (Vertex v : verts) {
         final double avg = (v.area <= 0 ? 0 : v.val / v.area);

         double scaled = (avg - min) * scaleVal;
         if (scaled > 1)
            scaled = 1;
         else if (scaled < 0)
            scaled = 0;

         getColor(scaled, color);
         colors.put(color);
         vertices.put(v.p.x).put(v.p.y);
      }
      // The puts advanced each buffer's position, and GL reads from the current position, so all
      // three must be rewound first.
      vertices.position(0);
      colors.position(0);
      indices.position(0);
      glColorPointer(3, true, 3, colors);
      glVertexPointer(2, 2 * Double.BYTES, vertices);
      glDrawElements(GL_TRIANGLES, indices);
      glDisableClientState(GL_VERTEX_ARRAY);
      glDisableClientState(GL_COLOR_ARRAY);
      glPopAttrib();
   }

   /**
    * Upper bound on the spacing between density samples, in world units.
    */
   private static final double SAMPLE_RES = 0.15;
   private final theTimer d_timer = new theTimer();
   private double d_densityTime = 0;

   private void renderDensityFieldSampleGrid(GLView view, KB kb, VorDensityField vdf) {
      final AABox box = vdf.getGeometryBounds().scale(0.99999);
      final double width = box.getWidth();
      // The field lies in the xy plane, so the box depth serves as the y extent. A zero extent in
      // either direction leaves nothing to draw.
      final double height = box.getDepth();
      final Point3d boxMin = box.getMin();
      if ((width == 0) || (height == 0))
         return;

      // Example: a width of 1.0 gives ceil(6.67) + 1 = 8 samples with a step of 1/7, about 0.143,
      // which stays under SAMPLE_RES. At least 3 samples are always taken per axis.
      final int xSamples = Math.max(3, (int) Math.ceil(width / SAMPLE_RES) + 1);
      final int ySamples = Math.max(3, (int) Math.ceil(height / SAMPLE_RES) + 1);

      // Fixed color range: a density of 2.5 maps to 0.5, and anything at or above 5 maps to the
      // top color.
      final double[] valRange = {0.0, 5.0};
      final double min = valRange[0];
      final double max = valRange[1];
      double scaleVal = max == min ? 0 : 1 / (max - min);

      glPushAttrib(GL_ENABLE_BIT);
      glEnableClientState(GL_VERTEX_ARRAY);
      glEnableClientState(GL_COLOR_ARRAY);

      // Generate list of vertex coordinates and their colors
      final int numPoints = xSamples * ySamples;
      DoubleBuffer vertices =
         ByteBuffer.allocateDirect(numPoints * 2 * Double.BYTES).order(ByteOrder.nativeOrder()).asDoubleBuffer();
      ByteBuffer colors = ByteBuffer.allocateDirect(numPoints * 3 * Byte.BYTES).order(ByteOrder.nativeOrder());
      byte[] color = new byte[3];
      final double xStep = width / (xSamples - 1);
      final double yStep = height / (ySamples - 1);
      Point2d samplePoint = new Point2d();
      // Vertices are written row by row, so sample (x, y) sits at index y * xSamples + x, which
      // the index loop below relies on.
      for (int y = 0; y < ySamples; ++y) {
         final double sampleY = y * yStep;
         for (int x = 0; x < xSamples; ++x) {
            samplePoint.set(boxMin.x + (x * xStep), boxMin.y + sampleY);
            double v = getDensity(vdf, samplePoint);
            double scaled = (v - min) * scaleVal;
            if (scaled < 0)
               scaled = 0;
            else if (scaled > 1)
               scaled = 1;
            getColor(scaled, color);
            colors.put(color);

            vertices.put(samplePoint.x);
            vertices.put(samplePoint.y);
         }
      }

      // Generate list of indices
      IntBuffer iBuf = ByteBuffer.allocateDirect((xSamples - 1) * (ySamples - 1) * (4 * Integer.BYTES)).order(ByteOrder.nativeOrder())
         .asIntBuffer();
      // Each cell becomes one quad, (x,y), (x+1,y), (x+1,y+1), (x,y+1), all with the same winding.
      // With xSamples = 8, the first cell is 0, 1, 9, 8.
      for (int y = 0; y < ySamples - 1; ++y) {
         final int index = xSamples * y;
         final int next = xSamples * (y + 1);
         for (int x = 0; x < xSamples - 1; ++x) {
            iBuf.put(index + x);
            iBuf.put(index + x + 1);
            iBuf.put(next + x + 1);
            iBuf.put(next + x);
         }
      }

      // GL Draw!
      vertices.position(0);
      colors.position(0);
      iBuf.position(0);
      glColorPointer(3, true, 3, colors);
      glVertexPointer(2, 2 * Double.BYTES, vertices);
      // Each quad blends the colors of its four corner samples.
      glDrawElements(GL_QUADS, iBuf);
      glDisableClientState(GL_VERTEX_ARRAY);
      glDisableClientState(GL_COLOR_ARRAY);
      glPopAttrib();
   }

   /**
    * Times each density query and adds the elapsed time to d_densityTime.
    */
   private double getDensity(VorDensityField vdf, Point2d pos) {
      d_timer.reset();
      double ret = vdf.getDensity(pos);
      d_densityTime += d_timer.curr();
      return ret;
   }

   /**
    * Grayscale mapping: clamps v to [0, 1] and writes the same byte to all three channels, so 0.5
    * gives 127.
    */
   private static void getColorBW(double v, byte[] color) {
      if (v < 0)
         v = 0;
      else if (v > 1)
         v = 1;
      int b = (int) (v * 255);
      color[0] = (byte) b;
      color[1] = (byte) b;
      color[2] = (byte) b;
   }

   /**
    * Callers clamp v beforehand, because the channel functions assert t is in [0, 1]. Byte casts
    * above 127 wrap negative, but GL reads the bytes as unsigned. Example: t = 0.5 gives red and
    * blue about 0.583 and green 1.
    */
   private static void getColor(double v, byte[] color) {
      double r = red(v);
      double g = green(v);
      double b = blue(v);
      color[0] = (byte) (r * 255);
      color[1] = (byte) (g * 255);
      color[2] = (byte) (b * 255);
   }

   // Piecewise-linear blue-to-red color scale over [0, 1]
   private static double blue(double t) {
      // Breakpoints are shared by neighbouring branches and give the same value from either side,
      // so the scale is continuous. t = 0 yields blue 0.65 and t = 1 yields red 0.65.
      assert (0 <= t);
      assert (t <= 1);
      if ((0 <= t) && (t <= 0.086957))
         return lerp(t, 0, 0.65, 0.086957, 1);
      else if ((0.086957 <= t) && (t <= 0.391304))
         return 1;
      else if ((0.391304 <= t) && (t <= 0.652174))
         return lerp(t, 0.391304, 1, 0.652174, 0);
      else if ((0.652174 <= t) && (t <= 1))
         return 0;
      else
         return Double.NaN;
   }

   private static double green(double t) {
      assert (0 <= t);
      assert (t <= 1);
      if ((0 <= t) && (t <= 0.086957))
         return 0;
      else if ((0.086957 <= t) && (t <= 0.347826))
         return lerp(t, 0.086957, 0, 0.347826, 1);
      else if ((0.347826 <= t) && (t <= 0.652174))
         return 1;
      else if ((0.652174 <= t) && (t <= 0.913043))
         return lerp(t, 0.652174, 1, 0.913043, 0);
      else if ((0.913043 <= t) && (t <= 1))
         return 0;
      else
         return Double.NaN;
   }

   private static double red(double t) {
      assert (0 <= t);
      assert (t <= 1);
      if ((0 <= t) && (t <= 0.347826))
         return 0;
      else if ((0.347826 <= t) && (t <= 0.608696))
         return lerp(t, 0.347826, 0, 0.608696, 1);
      else if ((0.608696 <= t) && (t <= 0.913043))
         return 1;
      else if ((0.913043 <= t) && (t <= 1))
         return lerp(t, 0.913043, 1, 1, 0.65);
      else
         return Double.NaN;
   }

   /**
    * Straight line through (x0, y0) and (x1, y1). Callers pass distinct fixed breakpoints, so x1 -
    * x0 is never zero.
    */
   private static double lerp(double x, double x0, double y0, double x1, double y1) {
      assert (x0 <= x) && (x <= x1);
      return (y0 + (((x - x0) / (x1 - x0)) * (y1 - y0)));
   }

   /**
    * All drawing happens in the opaque pass.
    */
   @Override
   public void renderTranslucent(GLView view,
                                 KB kb, VorDensityField vdf)
      throws Exception { /* no-op */ }
}
