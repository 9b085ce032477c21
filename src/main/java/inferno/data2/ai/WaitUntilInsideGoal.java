/*
 * A goal that is also its own instance and is reached once the agent's current node is one of the
 * given nodes. Hashing and equality treat the nodes as a set through GoalUtil.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Collection;

@SuppressWarnings("serial")
public class WaitUntilInsideGoal extends AIdleGoalInstance implements IIdleGoal, Serializable {
	static final long serialVersionUID = 1L;

	private final Collection<ANode> d_goals;
	
	public WaitUntilInsideGoal(Collection<ANode> goals) {
		// The collection is stored by reference, so later changes by the caller change which nodes
		// count.
		d_goals = goals;
	}
	
	public Collection<ANode> getGoals() {
		return d_goals;
	}
	
	@Override
	public int hashCode() {
		return 2245153 + GoalUtil.setHashCode(d_goals);
	}
	
	@Override
	public boolean equals(Object obj) {
		return (obj == this) || (obj instanceof WaitUntilInsideGoal && GoalUtil.setsEqual(d_goals, ((WaitUntilInsideGoal)obj).d_goals));
	}
	
	public IGoalInstance begin(KB kb, OccAgent agent) {
		return this;
	}
	
	public boolean isReached(KB kb, OccAgent agent) {
		// An empty collection means the goal is never reached.
		for (ANode goal : d_goals) {
			// Compares by identity, so the node must be the very object the agent occupies.
			if (agent.getOcc().curNode == goal) {
				return true;
			}
		}
		
		return false;
	}
	
	public void doorCrossed(OccAgent agent, DoorQueue door) {
	}
}
