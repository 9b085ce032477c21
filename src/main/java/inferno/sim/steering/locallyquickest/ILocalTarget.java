/*
 * Contract for a nearby target that an agent can steer toward. It builds a local path or runs a
 * cheaper reachability check, given a path-change filter and the global target's door-to-goal
 * estimate. It also supplies a naive distance vector and the queue-time and travel-time estimates
 * used to compare targets.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

public interface ILocalTarget {

    LocallyQuickest.LQuickPath getLocalPath(KB kb,
            OccAgent agent, Predicate<PathChange> pathChangeFilter,
            IGlobalTarget globalTarget, Estimate.DoorToGoalValue doorToGoal);

    /**
     * This (minimal) check is much faster than generating a full path.
     */
    boolean isReachable(KB kb, OccAgent agent,
            Predicate<PathChange> pathChangeFilter, IGlobalTarget globalTarget,
            Estimate.DoorToGoalValue doorToGoal);

    Vector3d getNaiveDistanceVec(KB kb, OccAgent agent, ANode location);

    double getLocalQueueTimeEstimate(KB kb, OccAgent agent,
            LocalTimeEstimate timeEstimate, double tFirstChosen, double distLeft,
            Estimate.DoorToGoalValue doorToGoal);

    double getLocalTravelTimeEstimate(KB kb, OccAgent agent,
            LocalTimeEstimate timeEstimate, double localDist);

}
