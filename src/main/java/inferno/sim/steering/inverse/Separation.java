/*
 * Computes a separation move that pushes an agent away from nearby agents that come closer than a
 * separation distance. calcMove scans the sensed neighbours and picks a distance for each with
 * getSepDist. It keeps the neighbours that intrude and that shouldSeparate accepts, and adds up
 * their push vectors from getMoveVec. The summed push is projected onto the agent's floor plane
 * and slid along walls before it is returned with a length. init must run before each calculation,
 * because it clears the list of influencing agents that calcMove appends to.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class Separation extends ASeparationCalc
{
   static final long serialVersionUID = 1L;
   
   /**
    * Holds every neighbour that contributed a push in the last calcMove, in scan order.
    */
   private final List<OccAgent> d_influencingOccs = new ArrayList<OccAgent>();
   /**
    * When true, shouldSeparate accepts every neighbour whose priority comparison is not negative.
    */
   private final boolean d_forceSep;
   private final double d_sepDist;
   
   public Separation(KB kb, OccAgent oa, boolean forceSep)
   {
      this(forceSep, oa.getComfortDist(kb));
   }
   
   public Separation(boolean forceSep, double sepDist)
   {
      d_forceSep = forceSep;
      d_sepDist = sepDist;
   }
   
   public double getSepDist()
   {
      return d_sepDist;
   }
   
   public List<OccAgent> getInfluencingOccs() { return d_influencingOccs; }

   public void init(KB kb, WallSlider slider, OccInfo info, SeekInfo seekInfo, Senses senses)
   {
      d_influencingOccs.clear();
      super.init(kb, slider, info, seekInfo, senses);
   }

   /**
    * Covers the larger of the two distances getSepDist can return, measured from the agent's
    * centre by adding its radius.
    */
   public double getSensingRadius(KB kb, OccInfo info)
   {
      return Math.max(d_sepDist, info.oa.getComfortDist(kb)) + info.radius;
   }

   @Override
   protected Pair<Vector3d, Double> calcMove(KB kb, WallSlider slider, OccInfo info, SeekInfo seekInfo, Senses senses)
   {
      Vector3d tangent = seekInfo.seekCurve.getTangent(0.0);
      tangent.normalize();
      Point2d opos = getPos2d(info.oa);
      double minDist = Double.MAX_VALUE;
      int num = 0;
      Vector2d avgDir = new Vector2d(0,0);
      for (OccAgent oa : senses.getNearOccs(info))
      {
         double sepDist = getSepDist(kb, info, oa, d_sepDist);
         // A zero separation distance means this neighbour is ignored.
         if (sepDist == 0) continue;
         Point2d oapos = getPos2d(oa);
         // Gap between the two bodies' edges, which is negative when they overlap.
         double curDist = opos.distance(oapos) - info.radius - oa.getCollisionRadius();
         if (curDist < sepDist && shouldSeparate(kb, info, oa, curDist))
         {
            Vector2d moveDir = getMoveVec(kb, info, opos, oa, oapos, curDist, sepDist);
            if (moveDir == null) continue;
            avgDir.add(moveDir);
            num++;
            d_influencingOccs.add(oa);
            if (curDist < minDist) minDist = curDist;
         }
      }
      if (num > 0)
      {
         // The length is that of the summed vector divided by the count, so opposing pushes
         // cancel; for example, pushes (0.3,0) and (-0.1,0) sum to (0.2,0), giving 0.1.
         double movelen = avgDir.length() / num;
         Vector3d v3 = new Vector3d(avgDir.x, avgDir.y, 0.0);
         v3 = Util.projectAlongZ(info.oa.getOcc().tri.plane, v3);
         if (v3.lengthSquared() > 0)
         {
            v3 = slider.slide(v3, true);
            // A push that the walls reduce to nothing is reported like having no neighbours: a
            // null direction with infinite length.
            if (v3.lengthSquared() == 0)
               return new Pair<Vector3d, Double>(null, Double.POSITIVE_INFINITY);
            // A push that has a component along the seek direction and would not soon run into
            // another agent gets an unlimited length.
            if (seekInfo.seeking && v3.dot(tangent) > 0 && !testNearHit(kb, info, tangent, senses, v3))
               movelen = Double.POSITIVE_INFINITY; // moving along the seek direction without a near hit
            // Pushes of 0.02 or less are dropped, unless some neighbour is within 0.02 of contact
            // or overlapping; a dropped push returns a zero vector with length 0.
            if (minDist < 0.02 || movelen > 0.02)
               return new Pair<Vector3d, Double>(v3, info.oa.getOcc().tri.project2dLength(movelen));
         }
         return new Pair<Vector3d, Double>(new Vector3d(0,0,0), 0.0);
      }
      return new Pair<Vector3d, Double>(null, Double.POSITIVE_INFINITY);
   }

   private boolean shouldSeparate(KB kb, OccInfo info, OccAgent oa, double curDist)
   {
      int cmp = InvSteerUtil.compare(kb, info, oa);
      // A negative comparison always vetoes separation, even when d_forceSep is set.
      if (cmp < 0)
         return false;
      // Otherwise separate when forced, when this agent ranks higher, when the bodies touch within
      // 0.01, or when this agent waits and the neighbour does not.
      return (d_forceSep || cmp > 0 || theUtil.le0(curDist, 0.01) ||
              info.oa.isWaiting() && !oa.isWaiting());
   }
   
   public static double getSepDist(KB kb, OccInfo info, OccAgent oa, double defaultSepDist)
   {
      int cmp = InvSteerUtil.compare(kb, info, oa);
      // A neighbour that compares above this agent uses the agent's own comfort distance; all
      // others use the default.
      return cmp <= 0 ? defaultSepDist : info.oa.getComfortDist(kb);
   }

   private static Vector2d getMoveVec(KB kb, OccInfo info, final Point2d p1, 
                                      OccAgent oa, final Point2d p2,
                                      double curDist, double sepDist)
   {
      Vector2d moveDir = Util2D.vectorN(p2, p1);
      // Depth needed to restore the gap; for example, sepDist 0.5 and curDist 0.2 give a push of
      // 0.3.
      double movelen = sepDist - curDist;
      if (!oa.isWaiting())
      {
         Vector2d altAvoidDir = toDir2d(getAvoidDir(kb, oa, info.priority));
         // The neighbour's avoid direction points toward this agent, so the agent steps sideways
         // off the neighbour's line of travel instead of straight back.
         if (altAvoidDir.dot(moveDir) > 0)
         {
            double dist = Math.sqrt(Inter2D.distSqToNearestPtOnLine(
                  p2.x, p2.y,  altAvoidDir.x, altAvoidDir.y, p1.x, p1.y));
            // Enough to clear that line by both radii plus the current gap; a result of 0 means
            // the agent is already clear, so the neighbour adds no push.
            movelen = Math.max(0, info.radius + oa.getCollisionRadius() + curDist - dist);
            if (movelen == 0)
               return null;
            double cross = Util2D.cross(moveDir, altAvoidDir);
            // Zero means the agent sits exactly on the line, so one side is chosen.
            if (cross == 0)
               cross = 1.0;
            // Perpendicular to the avoid direction; the sign of cross puts it on the side where
            // the agent already lies.
            moveDir.set(cross * altAvoidDir.y, cross * -altAvoidDir.x);
            moveDir.normalize();
         }
      }
      moveDir.scale(movelen);
      return moveDir;
   }

   private static Vector3d getAvoidDir(KB kb, OccAgent oa, double priority)
   {
      // At equal or higher priority, a neighbour slower than a tenth of its maximum speed gives a
      // zero direction, so getMoveVec's dot test fails and no sidestep is made; at lower priority,
      // a velocity above 0.1 is used; otherwise the seek tangent is used.
      if (OccPriority.compareLevels(priority, oa.getPriority(kb)) >= 0)
      {
         if (oa.getVel().length() < 0.1 * OccAgent.getMaxVel(kb, oa.getOcc()))
            return GeomConstants.VEC3D_ZERO;
      }
      else if (theUtil.gt0(oa.getVel().length(), 0.1))
         return oa.getVel();
      return oa.getSeekCurve().getTangent(0.0);
   }

   private static Point3d calcStopPos(KB kb, OccAgent oa)
   {
      double stopDist = OccAgent.calcStopDist(oa.getVel().length(), oa.getMaxStopAccel(kb));
      Vector3d v = oa.getVel();
      if (v.lengthSquared() > 0)
         v.normalize();
      v.scale(stopDist);
      return Util3D.add(oa.getPos(), v);
   }

   private static Vector2d toDir2d(Vector3d v)
   {
      // The height component is dropped, and a zero vector stays zero rather than being
      // normalized.
      Vector2d v2 = new Vector2d(v.x, v.y);
      double len2 = v2.lengthSquared();
      if (len2 > 0)
         v2.scale(1.0 / Math.sqrt(len2));
      return v2;
   }

   private static Point2d getPos2d(OccAgent oa)
   {
      return toP2d(oa.getPos());
   }
           
   private static Point2d toP2d(Point3d p1)
   {
      return new Point2d(p1.x, p1.y);
   }

   private boolean testNearHit(KB kb, OccInfo info, Vector3d tangent, Senses senses, Vector3d curVel)
   {
      List<Pair<OccAgent,Double>> hits = new ArrayList<Pair<OccAgent,Double>>();
      senses.senseNearestOccHits(kb, info, curVel, hits);
      if (hits.isEmpty()) return false;
      Pair<OccAgent,Double> p = hits.get(0);
      // The first hit's value, scaled by the agent's maximum speed, is compared with the
      // separation distance that getSepDist picks for the agent that was hit.
      if (p.v2 * info.cache.maxVel <= getSepDist(kb, info, p.v1, d_sepDist)) // the separation dist to the nearest OCC
         return true;
      return false;
   }
}
