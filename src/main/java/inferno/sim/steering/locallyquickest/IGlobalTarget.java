/*
 * Contract for an agent's overall goal: it splits the goal into door targets at the agent's
 * current node, recognises its own local targets, and supplies a future door-to-goal estimate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;

import java.util.Collection;
import java.util.concurrent.Future;

public interface IGlobalTarget {

    Collection<? extends ILocalTarget> getLocalTargets(KB kb, OccAgent agent,
            ANode location);

    boolean isLocalTarget(ILocalTarget localTarget);

    Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb,
            OccAgent agent, LocalDoorTarget localTarget, ANode location);

    boolean getHasChangedRooms(KB kb, OccAgent agent);

}
