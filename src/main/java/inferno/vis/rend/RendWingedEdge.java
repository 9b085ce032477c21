/*
 * Draws one mesh edge as a GL line whose width and color depend on the edge's kind. Boundary edges
 * are thick, in a room or stair color. Door edges are double width and colored closed, exit or
 * open. Other interior edges are thin and gray unless the triangle-outline filter hides them. The
 * line follows the animation transform of its adjacent triangles when they share one animating
 * owner. For interior edges, when an agent is selected, the portions left after shortening the
 * edge by that agent's radius are overlaid in thick white.
 */
package inferno.vis.rend;

import static org.lwjgl.opengl.GL11.*;

import inferno.data2.Mesh;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

public class RendWingedEdge implements IRenderer<WingedEdge> {
   /**
    * Empty marker classes used only as DisplayFilter keys.
    */
   public static final class TRI_OUTLINE_FILTER {}
   public static final class TRIMMED_EDGE_FILTER {}
   
   private static final Color3f bColorRoom = new Color3f(0.8f, 0.6f, 0f);
   private static final Color3f bColorStair = new Color3f(0.8f, 0.6f, 0f);
   private static final Color3f iColor = new Color3f(0.7f, 0.7f, 0.7f);
   private static final Color3f colorOpenDoor = new Color3f(0.9f, 0.7f, 0f);
   private static final Color3f colorClosedDoor = new Color3f(1.f, 0.f, 0.f);
   private static final Color3f colorExit = new Color3f(0.2f, 1.f, 0.2f);
   private static final Color3f trimmedColor = new Color3f(1.0f, 1.0f, 1.0f);

   /**
    * Line widths in pixels, as passed to glLineWidth.
    */
   private static final float bwidth = 4;
   private static final float iwidth = 1;

   /**
    * Returns the first selected agent among the active ones, or null when none is selected.
    */
   private static OccAgent getSelectedAgent(KB kb) {
      for (OccAgent a : kb.getActiveAgents())
         if (a.isSelected())
            return a;
      return null;
   }

   @Override
   public void renderOpaque(GLView view, KB kb, WingedEdge we) {
      // The edge is skipped only when none of its adjacent triangles is visible.
      if (!RenderUtil.isComponentVisible(view, kb, we.getAdjTris()))
         return;

        final float width; // line width
            final Color3f bcolor; // border color

            if (we.isBoundary()) {
                width = bwidth;

                // if it is a stair boundary
                if (((we.t1 != null) && we.t1.terrain.isStair()) ||
                    ((we.t2 != null) && we.t2.terrain.isStair()))
                    bcolor = bColorStair;
                else
                    bcolor = bColorRoom;
            } else if (we.isDoor()) {
                width = iwidth * 2;
         if (we.data.node.isClosed())
            bcolor = colorClosedDoor;
         else if (we.isExit())
            bcolor = colorExit;
         else
            bcolor = colorOpenDoor;
            } else {
                // Returns before glPushAttrib, so there is no attribute or matrix state to
                // restore.
                if (view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class))
                    return;
                width = iwidth;
                bcolor = iColor;
            }

        // GL_LINE_BIT restores the line width afterwards, including the 4-pixel width set for the
        // trimmed overlay.
        glPushAttrib(GL_LINE_BIT);
        glLineWidth(width);
        glColor3d(bcolor.x, bcolor.y, bcolor.z);
        Matrix4d xform =
        RenderUtil.getAnimXform(view, kb, we.getAdjTris());
        // The push here and the pop below use the same null test, so they always pair up.
        if (xform != null){
            glPushMatrix();
            glMultMatrix(RenderUtil.toGLTransform(xform));
        }
        glBegin(GL_LINES);
        glVertex3d(we.base.n1.p.x, we.base.n1.p.y, we.base.n1.p.z);
        glVertex3d(we.base.n2.p.x, we.base.n2.p.y, we.base.n2.p.z);
        glEnd();

        if (!we.isBoundary() && !view.getFilters().isFilteringAllOf(TRIMMED_EDGE_FILTER.class)){
         final OccAgent agent = getSelectedAgent(kb);
         if (agent != null){
            // The array is indexed by edge id, and a null entry means no overlay for this edge.
            final Mesh.SplitEdge splitE = kb.getMesh().getShortenedEdges(agent.getRadius())[we.id];
            if (splitE != null){
               glLineWidth(4.f);
               glColor3d(trimmedColor.x, trimmedColor.y, trimmedColor.z);
               glBegin(GL_LINES);
               
               // An empty splits array draws the whole edge. Otherwise splits is read in pairs,
               // each pair giving the two end parameters of one kept segment, so four entries draw
               // two segments.
               if (splitE.splits.length==0){ //draw entire
                  glVertex3d(we.base.n1.p.x, we.base.n1.p.y, we.base.n1.p.z);
                  glVertex3d(we.base.n2.p.x, we.base.n2.p.y, we.base.n2.p.z);   
               } else{
                  for (int i=0; i < splitE.splits.length; i+=2){
                     final Point3d p1 = splitE.get(splitE.splits[i]);
                     final Point3d p2 = splitE.get(splitE.splits[i+1]);

                     glVertex3d(p1.x, p1.y, p1.z);
                     glVertex3d(p2.x, p2.y, p2.z);
                  }
               }
               
               glEnd();
            }
         }
        }
        
        if (xform != null)
            glPopMatrix();
        glPopAttrib();
   }

   @Override
   public void renderTranslucent(GLView view, KB kb, WingedEdge obj) { /* no-op */ }

   /**
    * Bounds come from the two base endpoints only and do not account for any animation transform.
    */
   @Override
   public AABox getBounds(WingedEdge we) {
      AABox box = new AABox();
      box.add(new Point3d[] { we.base.n1.p, we.base.n2.p });
      return box;
   }
}
