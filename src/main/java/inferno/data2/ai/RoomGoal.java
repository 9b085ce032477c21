/*
 * Models being in any one of a set of rooms, and the goal acts as its own instance. A locally
 * quickest planner targeting the rooms drives both steering (reactive mesh navigation or
 * move-to-goal) and idle wandering within the rooms. The goal is reached as soon as the occupant's
 * current node is one of the rooms. It is urgent when any room has an elevator level. Equality and
 * hashing treat the rooms as a set.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.inverse.WanderRoom;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.RoomTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
*	Goal which represents a seek to the locations in the d_rooms Collection
**/
public class RoomGoal implements ISeekGoal, IGoalInstance, Serializable
{
	private static final long serialVersionUID = 3650842319151241671L;
	
	/**
	 * Stored by reference and returned as is by getRooms, so changes through either reference are
	 * shared.
	 */
	private final Collection<ANode> d_rooms;
	
	public RoomGoal(Collection<ANode> rooms)
	{
		d_rooms = rooms;
	}
	
	@Override
	public int hashCode()
	{
		return -1883596 + GoalUtil.setHashCode(d_rooms);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (!(o instanceof RoomGoal))
		{
			return false;
		}
		else
		{
			RoomGoal rg = (RoomGoal)o;
			return GoalUtil.setsEqual(d_rooms, rg.d_rooms);
		}
	}

	@Override
	public boolean isUrgent(KB kb, OccAgent agent)
	{
		// A single room with an elevator level is enough to make the goal urgent; an empty
		// collection is never urgent.
		for (ANode room : d_rooms)
		{
			if (room.getElevatorLevel() != null)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public IGoalInstance begin(KB kb, OccAgent agent)
	{
		return this;
	}
	
	public Collection<ANode> getRooms()
	{
		return d_rooms;
	}
	
	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent agent)
	{
		ANode seekLoc;
		// An agent already in one of the rooms seeks within its own room. Otherwise it takes the
		// first room the collection's iterator yields, so the choice follows the collection's
		// order. An empty collection makes next throw NoSuchElementException.
		if (d_rooms.contains(agent.getOcc().curNode))
		{
			seekLoc = agent.getOcc().curNode;
		}
		else
		{
			seekLoc = d_rooms.iterator().next();
		}
		
		if (seekLoc == null) return null;
		final List<Tri> tris = seekLoc.getMesh();
		
		if (tris.isEmpty())
		{
			return null;
		}
		else
		{
			// The seek point is the centre of the room's first triangle, not the point nearest the
			// agent.
			Tri t = tris.get(0);
			return new TriPoint(t, t.center);
		}
	}
	
	public IPathPlanner getPathPlanner(KB kb, OccAgent agent)
	{
		RoomTarget roomTarget = new RoomTarget(d_rooms);
		LocalTimeEstimate localTimeEst = new LocalTimeEstimate.QueueSizes();
		return new LocallyQuickest(agent, localTimeEst, roomTarget);
	}

	@Override
	public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent)
	{
		IPathPlanner locallyQuickestPlanner = getPathPlanner(kb, agent);
		boolean reactive = kb.getParams().reactive_steering;
		if (reactive)
		{
			ISeekCalc seek = new Seek(kb, agent, locallyQuickestPlanner, false);
			return new NavigateMesh(seek);
		}
		else
		{
			return new MoveToGoal(kb, agent, locallyQuickestPlanner);
		}
	}

	@Override
	public void end(KB kb, OccAgent agent)
	{
	}

	@Override
	public boolean isReached(KB kb, OccAgent agent)
	{
		// The check is by node only, so stepping into any listed room ends the seek at once.
		return d_rooms.contains(agent.getOcc().curNode);
	}

	@Override
	public void doorCrossed(OccAgent agent, DoorQueue door)
	{
		// pass through usually
	}
	
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
	{
		IPathPlanner seek = getPathPlanner(kb, agent);
		return new WanderRoom(getRooms(), seek);
	}
	
	@Override
	public boolean contains(TriPoint tp)
	{
		// A point counts as inside when the node owning its triangle is one of the rooms.
		ANode n = tp.tri.node;
		return d_rooms.contains(n);
	}
	
	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return GoalUtil.getSeekProgress(kb, agent);
	}
}
