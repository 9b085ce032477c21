/*
 * Lets outside code drive an occupant directly. The goal's instance hands out a Controls behaviour
 * whose steer result is whatever velocity and facing were last passed to set. The instance counts
 * as reached once the occupant crosses an exit door. Ending the instance marks the occupant
 * finished at the current simulation time.
 */
package inferno.data2.ai;

import inferno.data2.OccPriority;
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
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class ControlledOccGoal implements IGoal, Serializable
{
	static final long serialVersionUID = 1L;
	
	public static final ControlledOccGoal INSTANCE = new ControlledOccGoal();
	
	protected ControlledOccGoal()
	{
	}
	
	@Override
	public IGoalInstance begin(KB kb, OccAgent agent)
	{
		return new ControlledOccGoalInstance();
	}
	
	/**
	*	Goal instance begun for this occupant. Actually just a special steering behavior.
	**/
	protected static class ControlledOccGoalInstance implements IGoalInstance, Serializable
	{
		static final long serialVersionUID = 1L;
		
		/**
		 * Overwritten on every crossing, so a later non-exit crossing, or a null door, clears it
		 * again.
		 */
		private boolean d_crossedExit = false;
		
		@Override
		public void end(KB kb, OccAgent agent)
		{
			agent.getOcc().finish(kb.getCurrentSimTime());
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent)
		{
			return d_crossedExit;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door)
		{
			d_crossedExit = door != null && door.isExitDoor();
		}
		
		@Override
		public IProgressNote getProgress(KB kb, OccAgent agent)
		{
			return IProgressNote.PROGRESSING;
		}
		
		@Override
		public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent)
		{
			return new Controls(agent);
		}
	}
	
	public static class Controls implements ISteeringBehavior, Serializable
	{
		private Steer d_steer;
		
		public Controls(OccAgent agent)
		{
			// Starts at rest with zero velocity and the agent's current facing. It uses priority
			// OccPriority.init(1, 0), an accept-all collision filter and no neighbours.
			d_steer = new Steer(null, new Vector3d(), agent.getDirFacing(), OccPriority.init(1, 0), 1, Filters.<OccAgent>acceptAll(), new OccAgent[0]);
		}
		
		@Override
		public void doorCrossed(double simTime, OccAgent agent, DoorQueue door)
		{
		}

		@Override
		public PathFollow getPathFollow(OccAgent agent)
		{
			return null;
		}

		@Override
		public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException
		{
			// The curve follows a segment from the agent's position one orient vector ahead.
			// Rejecting all exits keeps the curve from running through exit edges.
			LineSeg3D seg = new LineSeg3D(agent.getPos(), Util3D.add(agent.getPos(), agent.getOcc().orient));
			return Util.generateSeekCurve(kb, agent, seg, EdgeFilters.rejectAllExits());
		}

		@Override
		public synchronized Steer steer(KB kb, OccAgent agent, SeekCurve projectedCurve, Predicate<OccAgent> lostTest)
		{
			// Ignores the projected curve and lost test and returns the stored Steer. It is
			// synchronized with set so each call sees the latest value.
			return d_steer;
		}
		
		public synchronized void set(Vector3d vel, double facing)
		{
			// Swaps in a whole new Steer with the new velocity and facing, keeping the original
			// priority and collision filter.
			d_steer = new Steer(null, vel, facing, d_steer.priority, 1, d_steer.collisionFilter, new OccAgent[0]);
		}
	}
}
