/*
 * Describes leaving through exit doors, either those of the listed nodes or those of the whole
 * structure when the node collection is null. The goal gathers its exit edges from the mesh on
 * first use and caches them. Each begun instance builds a locally quickest planner over those
 * edges. Depending on the reactive steering parameter, the instance steers with mesh navigation or
 * a simple move-to-goal. It becomes reached when a qualifying exit door is crossed, and ending it
 * marks the occupant finished.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.locallyquickest.GlobalDoorTarget;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
*	Goal which represents a seek to the exits of the nodes Collection
**/
public class ExitGoal implements ISeekGoal, Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	*	Nodes to exit. Null represents exiting the entire structure.
	**/
	public final Collection<ANode> nodes;
	
	/**
	 * Being transient, this is null again after deserialization, so getEdges simply rebuilds it.
	 */
	private transient List<WingedEdge> d_edges;
	
	public ExitGoal(Collection<ANode> nodes)
	{
		this.nodes = nodes;
		d_edges = null;
	}
	
	@Override
	public int hashCode()
	{
		// Built on GoalUtil.setHashCode so goals that setsEqual judges equal also hash alike. A
		// null node collection hashes to the constant alone.
		return 7819907 + GoalUtil.setHashCode(nodes);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		else if (!(o instanceof ExitGoal))
		{
			return false;
		}
		else
		{
			ExitGoal eg = (ExitGoal)o;
			return GoalUtil.setsEqual(nodes, eg.nodes);
		}
	}

	@Override
	public boolean isUrgent(KB kb, OccAgent agent)
	{
		return false;
	}
	
	@Override
	public IGoalInstance begin(KB kb, OccAgent agent)
	{
		return new ExitGoalInstance(this);
	}
	
	/**
	*	Gets the goal exit doors for this goal.
	**/
	public synchronized List<WingedEdge> getEdges(Mesh mesh)
	{
		// The first mesh passed fills the cache, and later calls return that same list whatever
		// mesh they pass. The method is synchronized so concurrent first calls do not build it
		// twice.
		if (d_edges == null)
		{
			if (nodes == null)
			{
				d_edges = Collections.unmodifiableList(mesh.getGoalEdges(null));
			}
			else
			{
				List<WingedEdge> l = new ArrayList<>();
				for (ANode n : nodes) l.addAll(mesh.getGoalEdges(n));
				d_edges = Collections.unmodifiableList(l);
			}
		}
		return d_edges;
	}

	@Override
	public boolean contains(TriPoint tp)
	{
		return false;
	}
	
	@Override
	public TriPoint getSeekPoint(KB kb, OccAgent agent)
	{
		List<WingedEdge> goalEdges = getEdges(kb.getMesh());
		for (WingedEdge e : goalEdges)
		{
			// The shortened edges for this agent's radius are indexed by edge id. The method
			// returns the closest point on the first goal edge, in list order, that has a
			// shortened form. If no goal edge has one, it returns null.
			Mesh.SplitEdge se = kb.getMesh().getShortenedEdges(agent.getRadius())[e.id];
			if (se != null)
			{
				return se.findClosest(agent.getLoc());
			}
		}
		return null;
	}
	
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
	{
		assert false;
		return null;
	}

	/**
	*	Goal instance begun for this occupant.
	**/
	protected static class ExitGoalInstance implements IGoalInstance, Serializable
	{
		static final long serialVersionUID = 1L;
		
		private final ExitGoal d_goal;
		/**
		 * Set by doorCrossed on every crossing, so only the most recent door decides isReached.
		 */
		private boolean d_crossedIntendedExitDoor;
		
		public ExitGoalInstance(ExitGoal goal)
		{
			d_goal = goal;
			d_crossedIntendedExitDoor = false;
		}
		
		@Override
		public ISteeringBehavior getSteeringBehavior(KB kb, OccAgent agent)
		{
			List<WingedEdge> range = d_goal.getEdges(kb.getMesh());
			GlobalDoorTarget locallyQuickestExitTarget = new GlobalDoorTarget(range);
			LocalTimeEstimate localTimeEst = new LocalTimeEstimate.QueueSizes();
			LocallyQuickest locallyQuickestExitPlanner = new LocallyQuickest(agent, localTimeEst, locallyQuickestExitTarget);
			
			boolean reactive = kb.getParams().reactive_steering;
			if (reactive)
			{
				ISeekCalc seekCalc = new Seek(kb, agent, locallyQuickestExitPlanner, false);
				return new NavigateMesh(seekCalc);
			}
			else
			{
				return new MoveToGoal(kb, agent, locallyQuickestExitPlanner);
			}
		}

		@Override
		public void end(KB kb, OccAgent agent)
		{
			agent.getOcc().finish(kb.getCurrentSimTime());
		}

		@Override
		public boolean isReached(KB kb, OccAgent agent)
		{
			return d_crossedIntendedExitDoor;
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door)
		{
			// exit specific door or any door
			d_crossedIntendedExitDoor = door != null && door.isExitDoor() && (d_goal.nodes == null || d_goal.nodes.contains(door.getNode()));
		}
		
		@Override
		public IProgressNote getProgress(KB kb, OccAgent agent)
		{
			return GoalUtil.getSeekProgress(kb, agent);
		}
	}
}
