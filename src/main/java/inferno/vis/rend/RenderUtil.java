/*
 * Static helpers that turn vecmath matrices into OpenGL buffers and decide, based on whether the
 * view's animation filter is off, whether mesh nodes and triangles are shown or animated.
 */
package inferno.vis.rend;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;

import javax.vecmath.Matrix4d;

public class RenderUtil {
   public static DoubleBuffer toGLTransform(javax.vecmath.Matrix4d m) {
      DoubleBuffer db = org.lwjgl.BufferUtils.createDoubleBuffer(16);
      toGLTransform(m, db);
      return db;
   }

   /**
    * Writes the four columns in turn, giving the column-major layout glMultMatrix expects. db
    * needs 16 free slots and is rewound so it can be passed straight to GL.
    */
   public static void toGLTransform(javax.vecmath.Matrix4d m, DoubleBuffer db) {
      final double[] c = new double[4];
      for (int i = 0; i < 4; ++i) {
         m.getColumn(i, c);
         db.put(c);
      }
      db.position(0);
   }

   /**
    * With animation on, a node is hidden only when it has a negative animation id and is one of
    * the view's elevator nodes.
    */
   public static boolean isVisible(GLView view, KB kb, ANode node) {
      boolean animating = !view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class);

      return (!animating || node.getAnimationId() >= 0 || !view.getElevatorNodes(kb).contains(node));
   }

   public static boolean isAnimating(GLView view, KB kb, ANode node) {
      boolean animating = !view.getFilters().isFilteringAllOf(GLView.ANIMATION_FILTER.class);

      return (animating && node.getAnimationId() >= 0);
   }

   public static boolean isComponentVisible(GLView view, KB kb, Tri... tris) {
      for (Tri t : tris)
         if (RenderUtil.isVisible(view, kb, t.node))
            return true;
      return false;
   }

   /**
    * Returns a transform only when every triangle shares one owner node and that node is
    * animating. Empty input or mixed owners give null, so callers draw untransformed.
    */
   public static javax.vecmath.Matrix4d getAnimXform(GLView view, KB kb, Tri... tris) {
      // Make sure all tris have the same owner or there is no animation
      if (tris.length == 0)
         return null;
      final ANode owner = tris[0].node;

      for (int i = 1; i < tris.length; ++i)
         if (tris[i].node != owner)
            return null;

      if (RenderUtil.isAnimating(view, kb, owner))
         return owner.getAnimXform();
      else
         return null;
   }
}
