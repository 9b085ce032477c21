/*
 * Estimates how long an agent needs to get through a nearby door, as travel time over the local
 * distance and waiting time in the door's directional queue. The abstract class defines the two
 * calls, and QueueSizes answers them from the queue estimates held by the KB's path estimates.
 * With reactive steering on, travel uses maximum velocity, and queue time divides the agent's
 * queue position by a flowrate bounded by door capacity and opposing flow. Otherwise travel is
 * slowed by the density in the current room, and queue time uses the door's nominal flowrate.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;

public abstract class LocalTimeEstimate implements Serializable {

    private static final double MIN_FLOWRATE_FACTOR = 0.1;

    public abstract double getTravelTime(KB kb, OccAgent agent, double localDist);

    public abstract double getQueueTime(KB kb, OccAgent agent,
            WingedEdge localDoor, DoorDir dir, double distLeft,
            double nearbyLocalValsDistance, double tFirstChosen, double simTime);

    /**
     * Time estimates based on the agent's position in the door queues.
     */
    public static class QueueSizes extends LocalTimeEstimate {

        private static final long serialVersionUID = 2393774088912982239L;
        
        @Override
        public double getTravelTime(KB kb, OccAgent agent, double localDist) {
            if (kb.getParams().reactive_steering) {
                /* Assumes travel over the local distance at maximum
                 * velocity. */
                return localDist / agent.getOcc().maxVel;
            } else {
                Occupant occ = agent.getOcc();
                ANode curNode = agent.getOcc().curNode;
        
                /* The velocity is reduced by the crowding in the current
                 * room. */
                double density = curNode.getNumOccupants() / curNode.getArea();
                // The density of the current node, e.g. 20 occupants over 40 area units giving
                // 0.5, is passed with this parameter to velFactorOpen, and the result scales the
                // maximum velocity.
                double crowdFactor = kb.getParams().sfpe_vel_factor_min;
                double maxVel = occ.maxVel
                        * KnownFuncs.velFactorOpen(crowdFactor, density);
        
                return localDist / maxVel;
            }
        }

        @Override
        public double getQueueTime(KB kb, OccAgent agent,
                WingedEdge localDoor, DoorDir dir, double distLeft,
                double nearbyLocalValsDistance, double tFirstChosen,
                double simTime) {

            DoorQueueEstimate doorQueues = kb.getPathEstimates().getQueue(localDoor);
            DoorQueueEstimate.OccQueue queue = doorQueues.getQueue(dir);
            // The position is computed from the agent and its remaining distance to the door; a
            // negative value is decoded below, e.g. -3 becomes 2.
            int currQueuePosition
                    = queue.getQueuePosition(agent, distLeft);

            /* A negative position encodes the insertion point; treat it like a
             * normal queue entry. */
            if (currQueuePosition < 0)
                currQueuePosition = -currQueuePosition - 1;

            if (kb.getParams().reactive_steering) {
                return getLocalPathTimeSteering(kb, agent, localDoor, dir,
                        distLeft, nearbyLocalValsDistance, currQueuePosition,
                        tFirstChosen, simTime);
            } else {
                return getLocalPathTimeSFPE(kb, agent, localDoor, dir, distLeft,
                        nearbyLocalValsDistance, currQueuePosition);
            }
        }

        public double getLocalPathTimeSteering(KB kb, OccAgent agent,
                WingedEdge localDoor, DoorDir dir, double distLeft,
                double nearbyLocalValsDistance, int currQueuePosition,
                double tFirstChosen, double simTime) {

            double timeToQueueBegin = 0;

            DoorQueueEstimate doorQueues = kb.getPathEstimates().getQueue(localDoor);
            DoorQueueEstimate.OccQueue queue = doorQueues.getQueue(dir);
            // A finite tFirstChosen marks an agent that has already chosen this door, so its time
            // in the tail may count as queue time.
            boolean alwaysQueued = !Double.isInfinite(tFirstChosen);
            // A value of -1 means the queue currently has no queuing section.
            int queueBegin = queue.getQueueBegin();

            FlowrateEval eval = evalFlowrate(kb, localDoor, dir, agent);
            boolean agentQueuing = DoorQueueEstimate.OccQueue.isQueuing(kb,
                    agent);

            /* Setting queue begin earlier because the tail will be queued
             * counts any time the agent spends in the tail as queue time. */
            if (alwaysQueued && agentQueuing
                    && (queueBegin == -1 || currQueuePosition < queueBegin)) {
                queueBegin = currQueuePosition;
            }

            double eta;
            // Ahead of the queue, the ETA is the position over the maximum flowrate; e.g. position
            // 4 at 2 per second gives 2 s, or 2.5 s when the agent counts itself.
            if (queueBegin == -1 || (currQueuePosition < queueBegin)) {
                /* Not queuing! */

                if (eval.includeSelf)
                    ++currQueuePosition;

                eta = eval.maxFlowrate == 0 ? Double.POSITIVE_INFINITY
                        : currQueuePosition / eval.maxFlowrate;
            } else {
                /* Queuing! */
                
                double flowratePotential = getFlowratePotential(kb, localDoor, queue,
                        agent, eval.minFlowrate, eval.maxFlowrate);
                
                if (eval.includeSelf)
                    ++currQueuePosition;
                
                // Inside the queue, the clamped optimistic flowrate is used instead, and a zero
                // rate gives an infinite ETA.
                eta = flowratePotential == 0 ? Double.POSITIVE_INFINITY
                        : currQueuePosition / flowratePotential;
            }

            return eta;
        }

        private static double getFlowratePotential(KB kb, WingedEdge localDoor,
                DoorQueueEstimate.OccQueue queue, OccAgent agent, double minFlowrate,
                double maxFlowrate) {

            // Clamps the optimistic rate into [min, max]; e.g. with bounds 0.2 and 1.3, a rate of
            // 1.8 becomes 1.3 and a rate of 0.05 becomes 0.2.
            double optimisticFlowrate = queue.getFlowrate().getOptimistic();

            final double flowratePotential;
            /* Potential is too high, so cap it at the max value. */
            if (optimisticFlowrate > maxFlowrate)
                flowratePotential = maxFlowrate;
            /* Potential is too low, so just use min value. (Otherwise, ETA can
             * be extremely high.) */
            else if (optimisticFlowrate < minFlowrate) {
                flowratePotential = minFlowrate;
            } else {
                flowratePotential = optimisticFlowrate;
            }

            return flowratePotential;
        }

        private static FlowrateEval evalFlowrate(KB kb, WingedEdge localDoor,
                DoorDir dir, OccAgent agent) {

            DoorQueueEstimate doorQueues = kb.getPathEstimates().getQueue(localDoor);
            DoorQueueEstimate.OccQueue queue = doorQueues.getQueue(dir);

            /* Check the flowrate. */
            final double designedFlowrate = queue.getFlowrate().getNominal();
            final double actualFlowrate = queue.getFlowrate().getActual();

            final double minFlowrate;
            double maxFlowrate;
            boolean includeSelf;

            /* Already at max flow. */
            if (actualFlowrate > designedFlowrate) {
                // Flow above the nominal rate collapses both bounds to the actual rate, and the
                // agent does not count itself.
                maxFlowrate = minFlowrate = actualFlowrate;
                includeSelf = false;

                /* Have room for one more agent. */
            } else {
                /* Get opposite queue, and subtract the flowrate from maximum
                 * flow. */
                double perc = 0.1;
                // Once set, flowDestroyed makes the agent count itself and lowers the minimum-rate
                // fraction to 0.001.
                boolean flowDestroyed = false;

                DoorQueueEstimate.OccQueue oppQueue = doorQueues.getQueue(dir.opposite());
                int oppQueueBegin = oppQueue.getQueueBegin();
                double oppQueueFlowrate = oppQueue.getFlowrate().getActual();

                // This first test uses the opposite queue's begin index with a near-zero
                // threshold; if it passes, the counterflow blocks the door, so the maximum rate
                // drops to 0.
                if (isSignificantCounterflow(kb, agent, oppQueue, oppQueueFlowrate,
                        oppQueueBegin, 0.001)) {
                    maxFlowrate = 0;
                    flowDestroyed = true;
                    perc = 0.001;
                } else {
                    // Otherwise the capacity is what remains after the opposite flow, and the
                    // front entry of a non-empty opposite queue is tested against a tenth of the
                    // nominal rate.
                    maxFlowrate = designedFlowrate - oppQueueFlowrate;
                    int front = oppQueue.size() > 0 ? 0 : -1;

                    if (isSignificantCounterflow(kb, agent, oppQueue, oppQueueFlowrate,
                            front, perc * designedFlowrate)) {
                        flowDestroyed = true;
                        perc = 0.001;
                    }
                }

                // For example, with a nominal rate of 1.2 and an actual rate of 0 the minimum is
                // 0.12, or 0.0012 once the flow is destroyed; an actual rate of 0.3 keeps the
                // minimum at 0.3.
                double minFlowVal = Math.max(actualFlowrate,
                        perc * designedFlowrate);

                includeSelf = flowDestroyed;
                minFlowrate = minFlowVal;

                // Raising the maximum to the minimum keeps the bounds ordered, e.g. after a
                // blocking counterflow has set the maximum to 0.
                if (maxFlowrate < minFlowrate)
                    maxFlowrate = minFlowrate;
            }

            return new FlowrateEval(minFlowrate, maxFlowrate, includeSelf);
        }

        private static boolean isSignificantCounterflow(KB kb, OccAgent agent,
                DoorQueueEstimate.OccQueue oppQueue, double oppQueueFlowrate, int oppQueueBegin,
                double flowrateThreshold) {
            // Counterflow matters only if the chosen entry exists, is at most 2.5 from the door,
            // the opposite flow meets the threshold, and the agent's priority level compares at
            // least equal to that occupant's.
            return oppQueueBegin != -1
                    && oppQueue.get(oppQueueBegin).dist <= 2.5
                    && oppQueueFlowrate >= flowrateThreshold
                    && OccPriority.compareLevels(agent.getPriority(kb),
                    oppQueue.get(oppQueueBegin).occ.getPriority(kb)) >= 0;
        }

        public double getLocalPathTimeSFPE(KB kb, OccAgent agent,
                WingedEdge localDoor, DoorDir dir, double distLeft,
                double nearbyLocalValsDistance, int currQueuePosition) {

            double timeToQueueBegin = 0;

            // Divides the queue position by the door's nominal flowrate for this direction; e.g.
            // position 6 at 1.5 gives 4.
            return currQueuePosition
                    / localDoor.data.node.doorQueue.getNominalFlowrate(kb, dir);
        }

        /**
         * Flowrate bounds for a door queue, and whether the agent counts itself
         * in its queue position.
         */
        private static class FlowrateEval {

            public final double minFlowrate;
            public final double maxFlowrate;
            public final boolean includeSelf;

            public FlowrateEval(double minFlowrate, double maxFlowrate,
                    boolean includeSelf) {
                this.minFlowrate = minFlowrate;
                this.maxFlowrate = maxFlowrate;
                this.includeSelf = includeSelf;
            }
        }
    }
}
