/*
 * Seek calculation for wandering. Its seek curve is a segment from the agent's position to one
 * facing vector ahead, with every door edge accepted. It never reports seeking, senses in a full
 * circle and always forces separation. Directions are sampled around the current facing, and each
 * sample gets the same cost, so cost alone favours none of them.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class Wander implements ISeekCalc, Serializable
{
   static final long serialVersionUID = 1L;

   public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
   {
      return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), Util3D.add(oa.getPos(), oa.getDirFacing())), EdgeFilters.acceptAll());
   }

   public PathFollow getPathFollow(OccAgent oa)
   {
      return null;
   }

   public void doorCrossed(double time, OccAgent oa, DoorQueue doorQueue)
   {
   }

   public void init(KB kb, OccInfo info, IParametric3D seekCurve)
   {
   }

   @Override
   public Separation getSeparation(KB kb, OccAgent oa)
   {
      // Forced separation lets neighbours that compare equal still push this agent.
      return new Separation(kb, oa, true);
   }

   @Override
   public double getSensingFOV(KB kb, OccAgent oa)
   {
      return Math.PI*2.0;
   }

   @Override
   public boolean isSeeking(KB kb, OccInfo info, SeekCurve seekCurve)
   {
      return false;
   }

   @Override
   public Vector3d[] getSeekDirs(KB kb, OccInfo info, SeekInfo seek, Separation separation)
   {
      // Index 0 holds NaN and is passed on unchanged; the rest fan out in 45-degree steps on both
      // sides, from straight ahead to directly behind.
      double[] angles = new double[9];
      angles[0] = Double.NaN;
      angles[1] = 0;
      angles[2] = Math.toRadians(-45);
      angles[3] = Math.toRadians(45);
      angles[4] = Math.toRadians(-90);
      angles[5] = Math.toRadians(90);
      angles[6] = Math.toRadians(-135);
      angles[7] = Math.toRadians(135);
      angles[8] = Math.toRadians(180);
      return InvSteerUtil.generateSampleDirs(kb, info.oa, info.oa.getDirFacing(), angles);
   }

   @Override
   public double[] getCost(KB kb, OccInfo info, Senses senses, SeekInfo seek, Vector3d seekDir, Vector3d dir)
   {
      // The first cost is 0 and the second is the agent's cached maximum speed, for every
      // direction.
      return new double[] { 0, info.cache.maxVel };
   }
   
   @Override
   public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d seekDir, Vector3d dir)
   {
      return true;
   }
}
