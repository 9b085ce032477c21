package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Produces a seek curve from the agent's path and turns it into a steering request.
 */
public interface ISteeringBehavior {

    /**
     * Creates the seek curve for the agent.
     *
     * @param kb
     *            The KB.
     * @param agent
     *            The agent to get the seek point of.
     *
     * @return The seek curve.
     */
    SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

    /**
     * Called when the agent crosses a door, with the door queue it used.
     */
    public void doorCrossed(double simTime, OccAgent agent, DoorQueue used);

    /**
     * Invokes the steering behavior.
     *
     * @param kb
     *            The KB.
     * @param agent
     *            The agent.
     * @param seekCurve
     *            The seek curve to follow.
     * @param agentCollFilter
     *            Moving agents of interest.
     * @return The steering request.
     */
    Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> agentCollFilter);

    /**
     * Returns the path follower that this behavior keeps for the agent.
     */
    PathFollow getPathFollow(OccAgent agent);
}
