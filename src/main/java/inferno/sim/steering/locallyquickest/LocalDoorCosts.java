package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Computes the costs of a local door
 * 
 */

public class LocalDoorCosts {

    /**
     * Returns the estimated cost of moving an agent from a position in the mesh
     * to its goal.
     * 
     * <p>The cost is composed of 3 factors:</p>
     * <pre>
     *   max(a: waiting in local queue,
     *       b: travelling the local route) +
     *   c: in the estimated tail (i.e. the remaining distance that isn't using
     *      a local route)
     * </pre>
     */
    public static double getCost(KB kb, OccAgent agent, boolean atDoor,
            double distTravelled, double localDist, double tailDist, double waitTime,
            double localTimeEst) {

        Occupant occ = agent.getOcc();

        // The weight grows exponentially with distance travelled. For example, a factor of 0.01
        // and 100 m give e^1 ≈ 2.72. A zero factor gives 1.
        double distFactor = Math.exp(occ.distTravelledFactor * distTravelled);
        // The door factor weights only the wait cost, not travel or tail.
        double doorFactor = (atDoor) ? occ.currDoorFactor : 1;
        double waitCost = doorFactor * occ.localQueueTimeFactor * waitTime;
        double localTravel = distFactor * occ.localTravelTimeFactor
                * localTimeEst;
        // Tail time assumes maximum velocity with no crowding.
        double tailTimeVal = tailDist / agent.getOcc().maxVel;
        double tailCost = distFactor * occ.tailTimeFactor * tailTimeVal;

        // Waiting and local travel overlap in time, so the larger is taken instead of their sum.
        return Math.max(waitCost, localTravel) + tailCost;
    }

}
