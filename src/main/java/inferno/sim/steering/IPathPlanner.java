package inferno.sim.steering;

import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.IPath;

import java.util.function.Predicate;

public interface IPathPlanner {
    /**
     * The caller must have already called {@link #needsNewPath}; so, there's no
     * need to call it again in this method.
     */
    IPath getPath(KB kb, OccAgent agent, boolean forceRecalc);

    /**
     * Called before getPath; when it returns true, PathFollow asks for a path with forceRecalc
     * false. The argument is when the current path was started.
     */
    boolean needsNewPath(KB kb, OccAgent agent, double lastPathStartTime);

    // Opportunity to reset state.
    void doorCrossed(double simTime, OccAgent agent, DoorQueue used);

    /**
     * PathFollow does not call this; Shortest returns the door restriction it built for its last
     * chosen path.
     */
    Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent agent);

}
