/*
 * Holds static helpers shared by the seek goals. They cover an overlap test between two agents'
 * goals, order-insensitive hashing and equality for node collections, and the progress note seek
 * goals report. Collections that are not Sets are viewed through a small AbstractSet adapter so
 * that Set equality and hashing rules apply to them.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.steering.PathFollow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GoalUtil
{
	/**
	 * Point goals are tested first: if either goal's seek point lies inside the other goal, the
	 * goals overlap. Failing that, two room goals overlap when they share a room; for example
	 * {R1,R2} and {R2,R3} share R2.
	 */
	public static boolean overlap(KB kb, OccAgent agent1, ISeekGoal goal1, OccAgent agent2, ISeekGoal goal2)
	{
		TriPoint loc1 = getLoc(kb, agent1, goal1);
		if (loc1 != null && goal2.contains(loc1))
		{
			return true;
		}
		TriPoint loc2 = getLoc(kb, agent2, goal2);
		if (loc2 != null && goal1.contains(loc2))
		{
			return true;
		}
		if (goal1 instanceof RoomGoal && goal2 instanceof RoomGoal)
		{
			RoomGoal rGoal1 = (RoomGoal)goal1;
			RoomGoal rGoal2 = (RoomGoal)goal2;
			// The rooms are copied first so that retainAll does not change the goal's own room
			// collection.
			Collection<ANode> rooms = new HashSet<>(rGoal1.getRooms());
			rooms.retainAll(rGoal2.getRooms());
			return !rooms.isEmpty();
		}
		return false;
	}
	
	public static int setHashCode(Collection<?> set)
	{
		if (set == null)
		{
			return 0;
		}
		else if (set instanceof Set<?>)
		{
			return ((Set<?>)set).hashCode();
		}
		else
		{
			// AbstractSet.hashCode sums element hashes, so order does not matter, but a duplicated
			// element is counted twice.
			return new CollSet<>(set).hashCode();
		}
	}
	
	public static boolean setsEqual(Collection<?> c1, Collection<?> c2)
	{
		if (c1 == null)
		{
			return c2 == null;
		}
		else if (c2 == null)
		{
			return false;
		}
		else if (c1 instanceof Set<?> && c2 instanceof Set<?>)
		{
			return c1.equals(c2);
		}
		else
		{
			// AbstractSet.equals compares sizes and then containment. So [a,b] equals [b,a], but
			// [a,a,b] differs from [a,b] in size.
			return new CollSet<>(c1).equals(new CollSet<>(c2));
		}
	}
	
	private static class CollSet<T> extends AbstractSet<T>
	{
		private final Collection<T> d_coll;
		
		public CollSet(Collection<T> coll)
		{
			d_coll = coll;
		}
		
		@Override
		public Iterator<T> iterator()
		{
			return d_coll.iterator();
		}
		
		@Override
		public int size()
		{
			return d_coll.size();
		}
	}
	
	private static TriPoint getLoc(KB kb, OccAgent agent, ISeekGoal goal)
	{
		if (goal instanceof PointGoal)
		{
			return goal.getSeekPoint(kb, agent);
		}
		else
		{
			return null;
		}
	}
	
	public static double distToGoal(OccAgent a)
	{
		PathFollow pathFollow = a.getPathFollow();
		// Requires the agent to have a path follow; getSeekProgress checks for one before calling
		// this.
		return pathFollow.getRemainingKnownDistance(a);
	}
	
	/**
	*	For all ISeekGoal getProgress implementations
	**/
	public static IProgressNote getSeekProgress(KB kb, OccAgent a)
	{
		// Stays null when the path holds no door or exit point. The note then pairs null with the
		// remaining known distance.
		WingedEdge nextDoor = null;
		PathFollow pathFollow = a.getPathFollow();
		if (pathFollow != null && pathFollow.getPath() != null)
		{
			int numPts = pathFollow.getPath().getNumPoints(false);
			for (int ix = 0; ix < numPts; ++ix)
			{
				IPathSeek pt = pathFollow.getPath().pointAt(ix);
				if (pt instanceof DoorSeek)
				{
					nextDoor = ((DoorSeek)pt).door;
					break;
				}
				else if (pt instanceof ExitSeek)
				{
					nextDoor = ((ExitSeek)pt).edge;
					break;
				}
			}
		}
		else
		{
			return IProgressNote.PROGRESSING;
		}
		return new SeekProgressNote(nextDoor, GoalUtil.distToGoal(a));
	}
}
