/*
 * Steering behaviour that keeps an agent in place. Its seek curve is built from a zero-length
 * segment at the agent's current position, with every door edge rejected. steer always returns a
 * zero velocity with zero values and no neighbours. It has no path to follow, and door crossings
 * are ignored.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

public class StandStill implements ISteeringBehavior, Serializable
{
   private static final long serialVersionUID = 1L;

   public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
   {
      return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), oa.getPos()), EdgeFilters.rejectAllDoors());
   }

   public PathFollow getPathFollow(OccAgent oa)
   {
      return null;
   }

   public Steer steer(KB kb, OccAgent occ, SeekCurve seekCurve, Predicate<OccAgent> ignoreFilter)
   {
      // A new zero vector is created on each call, so a caller that changes it affects no other
      // result.
      return new Steer("meta", new Vector3d(), 0.0, 0.0, 0.0, Filters.acceptAll(), new OccAgent[0]);
   }

   public void doorCrossed(double time, OccAgent oa, DoorQueue doorQueue)
   {
   }
}
