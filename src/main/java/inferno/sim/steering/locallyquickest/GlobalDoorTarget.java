/*
 * Represents an agent's overall goal as a set of door edges. For the node the agent is in, it
 * offers as local targets only those goal doors that are among that node's door edges. It treats a
 * local door target as its own when that target's door is in the set. Door-to-goal distances are
 * requested asynchronously from the KB's path estimates, using an edge goal over all the doors
 * that is built once and cached.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.PathGen;
import inferno.sim.path.TriFilters;
import inferno.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

public class GlobalDoorTarget implements IGlobalTarget, Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Holds the caller's collection itself when it is already a Set, otherwise a
     * LinkedIdentityHashSet built from it; equals and hashCode both depend on it.
     */
    public final Set<WingedEdge> doors;
    /**
     * Transient, so it is null after deserialization and getGoal rebuilds it on demand.
     */
    private transient PathGen.IPathGoal d_goal;

    public GlobalDoorTarget(Collection<WingedEdge> doors) {
        // Doors must be ordered and non-empty; both checks run only when assertions are enabled.
        assert Util.isOrdered(doors);
        assert !doors.isEmpty();

        this.doors = (doors instanceof Set) ? (Set<WingedEdge>) doors
                : new LinkedIdentityHashSet<>(doors);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || obj instanceof GlobalDoorTarget
                && ((GlobalDoorTarget) obj).doors.equals(doors);
    }

    @Override
    public int hashCode() {
        return 0x0F323FA3 ^ doors.hashCode();
    }

    @Override
    public boolean getHasChangedRooms(KB kb, OccAgent agent) {
        return false;
    }

    @Override
    public Future<Estimate.DoorToGoalValue> getDistFromLocalTarget(KB kb,
            OccAgent agent, LocalDoorTarget target, ANode location) {
        Predicate triFilter = TriFilters
                .filterDangerous(Filters.rejectAll(ANode.class), false);
        return kb.getPathEstimates().doorToGoalDistance(target.door,
                getGoal(), location, agent.generatePathFilter(kb,
                        triFilter, EdgeFilters.acceptAll(),
                        OccAgent.PathFilterType.DOOR_TO_GOAL));
    }

    protected PathGen.IPathGoal getGoal() {
        if (d_goal == null)
            d_goal = PathGen.newEdgeGoal(doors);
        return d_goal;
    }

    @Override
    public Collection<? extends ILocalTarget> getLocalTargets(KB kb,
            OccAgent agent, ANode location) {
        // Starts as the shared immutable empty list and allocates only on the first match, so
        // callers must not add to the result.
        Collection<LocalDoorTarget> local = Collections.emptyList();
        for (WingedEdge door : doors) {
            // Skips goal doors that are not on this node; e.g. goal doors {A, B, C} at a node
            // whose door edges include only B yield one target, for B.
            if (!location.getDoorEdges().contains(door))
                continue;
            if (local.isEmpty())
                local = new ArrayList<>();
            local.add(new LocalDoorTarget(door));
        }
        return local;
    }

    @Override
    public boolean isLocalTarget(ILocalTarget localTarget) {
        return localTarget instanceof LocalDoorTarget
                && doors.contains(((LocalDoorTarget) localTarget).door);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (WingedEdge e : doors) {
            // Length exceeds one only after a name follows the bracket, so the separator goes
            // before every name except the first.
            if (builder.length() > 1)
                builder.append(", ");
            builder.append(e.data.node.name);
        }
        builder.append(']');
        return builder.toString();
    }
}
