package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.filters.ISignalFilter;
import thunderheadeng.util.theUtil;

/**
 * Per-door estimate with one queue per crossing direction. Each queue is filled between reset()
 * and finish(kb) on every update.
 */
public class DoorQueueEstimate implements Serializable {
    private static final long serialVersionUID = 1L;

    public final ANode door;
    public final OccQueue posQueue;
    public final OccQueue negQueue;

    public DoorQueueEstimate(KB kb, ANode door) {
        this.door = door;
        posQueue = new OccQueue(kb, door, DoorDir.POSITIVE);
        negQueue = new OccQueue(kb, door, DoorDir.NEGATIVE);
    }

    public OccQueue getQueue(DoorDir dir) {
        switch (dir) {
            case POSITIVE:
                return posQueue;
            case NEGATIVE:
                return negQueue;
            default:
                assert false;
                return null;
        }
    }

    public void reset() {
        posQueue.reset();
        negQueue.reset();
    }

    /**
     * Sorting, position indexing and the flowrate sample happen here, so queries on either queue
     * are only meaningful after this call.
     */
    public void finish(KB kb) {
        posQueue.finish(kb, door);
        negQueue.finish(kb, door);
    }

    /**
     * Filtered estimate of the flowrate through a doorway in one direction.
     *
     * The "nominal flowrate" is the door's flowrate as reported by the door
     * queue.  The "optimistic flowrate" starts at the nominal flowrate and,
     * while nobody is queuing, never takes a sample below it.  The "actual
     * flowrate" starts at zero and is filtered from the measured usage.
     */
    public static class DoorFlowrate implements Serializable {
        private static final long serialVersionUID = 2347127239847234234L;

        public final ANode door;
        public final DoorDir dir;

        private final double d_dt;
        private final double d_nominalFlowrate;
        private final QueueFlowrate d_actualFlowrate;
        private final QueueFlowrate d_optimisticFlowrate;

        private double d_lastRecordTime;
        private double d_lastUsage;

        public DoorFlowrate(KB kb, ANode door, DoorDir dir, double f0, double Q) {
            this.door = door;
            this.dir = dir;

            d_dt = kb.getParams().density_field_update_interval;
            // Starts from the current usage count, so crossings before construction never count
            // towards the first sample.
            d_lastUsage = door.doorQueue.getUsage(dir).get();
            d_lastRecordTime = kb.getCurrentSimTime();

            // calculate nominal flowrate
            d_nominalFlowrate = door.doorQueue.getNominalFlowrate(kb, dir);

            // With a default of the nominal rate, samples taken while nobody queues are raised to
            // the nominal rate. An idle door therefore keeps this near nominal instead of
            // decaying.
            d_optimisticFlowrate = new QueueFlowrate(f0, Q, d_dt, d_nominalFlowrate, d_nominalFlowrate);

            // With a default of 0.0, the clamp only removes negative samples, so this follows the
            // measured usage.
            d_actualFlowrate = new QueueFlowrate(f0, Q, d_dt, 0.0, 0.0);
        }

        public double getNominal() {
            return d_nominalFlowrate;
        }

        public double getActual() {
            return d_actualFlowrate.get();
        }

        public double getOptimistic() {
            return d_optimisticFlowrate.get();
        }

        /**
         * Records the inflow/outflow rate since the last time record() was
         * called.
         */
        public void record(KB kb, boolean queuing) {
            final double PERIOD_TOLERANCE = 0.000001; // try to be as exact as possible
            double now = kb.getCurrentSimTime();
            double deltaTime = now - d_lastRecordTime;
            // The filter runs at a fixed step of d_dt. Elapsed time is therefore turned into whole
            // steps, and each step gets one sample.
            double periods = deltaTime / d_dt;

            // How many whole periods elapsed up to now?
            double nPeriods;
            // A ratio just under a whole number, such as 2.9999999, is float error and counts as
            // 3. Anything else rounds down, and the remainder waits for the next call.
            if (theUtil.eq(periods, Math.ceil(periods), PERIOD_TOLERANCE)) {
                nPeriods = Math.ceil(periods);
            } else {
                nPeriods = Math.floor(periods);
            }

            // only record if there are periods
            if (nPeriods > 0) {
                // calculate the current usage over time
                double recentFlowrate = (door.doorQueue.getUsage(dir).get() - d_lastUsage) / deltaTime;

                // record same flowrate for each period
                for (int i=0; i<(int)nPeriods; ++i) {
                    d_actualFlowrate.record(recentFlowrate, queuing);
                    d_optimisticFlowrate.record(recentFlowrate, queuing);
                }

                // forward last record time and usage by the recorded periods
                double elapsed = nPeriods*d_dt;
                // Advances by whole periods only, not to `now`. In the example, time moves 1.0 of
                // the 1.2 and usage moves 5 of the 6. The leftover 0.2 and 1 go into the next
                // sample, so no usage is dropped or counted twice.
                d_lastRecordTime += elapsed;
                d_lastUsage += elapsed*recentFlowrate;
            }
        }
    }

    /**
     * Low-pass filtered flowrate.  When nobody is queuing, samples below the
     * default flowrate are raised to it before filtering.
     */
    protected static class QueueFlowrate implements Serializable {
        static final long serialVersionUID = 1L;

        private final ISignalFilter d_filter;
        private final double d_defFlowrate;
        private double d_flowrate;

        public QueueFlowrate(double f0, double Q, double dt, double defFlowrate,
                             double initFlowrate) {
            this.d_filter = EQBiquadFilter.lfp(f0, 1.0/dt, Q, initFlowrate);
            this.d_defFlowrate = defFlowrate;
            this.d_flowrate = initFlowrate;
        }

        /**
         * Returns the new filtered value, which is also what get() returns until the next record.
         */
        public double record(double flowrate, boolean queuing) {
            if (!queuing) {
                flowrate = Math.max(flowrate, d_defFlowrate);
            }
            this.d_flowrate = d_filter.filter(flowrate);
            return d_flowrate;
        }

        public double get() {
            return d_flowrate;
        }
    }

    /**
     * An agent and its distance along the approach to the door. Queues are ordered by this
     * distance.
     */
    public static class OccDist implements Serializable {
        private static final long serialVersionUID = 1L;
        public final OccAgent occ;
        public final double dist;
        public OccDist(OccAgent occ, double dist) {
            this.occ = occ;
            this.dist = dist;
        }
    }

    /**
     * Orders by distance, then by agent id. Binary search in OccQueue.find needs the list sorted
     * with exactly this comparator.
     */
    private static class EdgeDistanceComparator implements Comparator<OccDist> {
        public static final EdgeDistanceComparator INSTANCE = new EdgeDistanceComparator();
        @Override
        public int compare(OccDist o1, OccDist o2) {
            int cmp = Double.compare(o1.dist, o2.dist);
            if (cmp == 0) {
                // break ties by agent id so that the order is well-defined
                // and repeated binary searches give consistent results
                return o1.occ.getOcc().id - o2.occ.getOcc().id;
            }
            return cmp;
        }
    }

    /**
     * Agents approaching a door in one direction. add() is only valid between reset() and
     * finish(). finish() sorts the list, and find() assumes it stays sorted.
     */
    public static class OccQueue implements Serializable {
        private static final long serialVersionUID = 2347127239847234234L;

        private final ANode door;
        private final DoorDir dir;
        private final DoorFlowrate d_flowrate;
        private List<OccDist> d_occs;
        /**
         * Keyed by agent identity, not equals(). Stays empty until finish(), so indexOf returns -1
         * before then.
         */
        private Map<OccAgent, Integer> d_positions;
        /**
         * Index of the first queuing agent, or -1 when none is queuing or the queue has not been
         * finished.
         */
        private int d_queueBegin;

        public OccQueue(KB kb, ANode door, DoorDir dir) {
            this.door = door;
            this.dir = dir;

            double door_flowrate_f0 = kb.getParams().door_flowrate_f0;
            double door_flowrate_Q = kb.getParams().door_flowrate_Q;
            d_flowrate = new DoorFlowrate(kb, door, dir, door_flowrate_f0,
                                          door_flowrate_Q);
            this.reset();
        }

        public DoorFlowrate newFilteredFlowrate(KB kb, double f0, double Q) {
            return new DoorFlowrate(kb, door, dir, f0, Q);
        }

        public DoorFlowrate getFlowrate() {
            return d_flowrate;
        }

        public int getQueueBegin() {
            return d_queueBegin;
        }

        public int find(OccDist occDist) {
            return Collections.binarySearch(d_occs, occDist, EdgeDistanceComparator.INSTANCE);
        }

        public int indexOf(OccAgent agent) {
            Integer idx = d_positions.get(agent);
            return idx == null ? -1 : idx;
        }

        public OccDist get(int idx) {
            return d_occs.get(idx);
        }

        public int size() {
            return d_occs.size();
        }

        /**
         * Gets where agent would be in the queue, if moved to `distance`.
         * Doesn't change the queue itself.
         */
        public int getQueuePosition(OccAgent agent, double distance) {
            // The result follows the binarySearch convention: >= 0 for an exact match, otherwise
            // -(insertion point) - 1.
            int idx = find(new OccDist(agent, distance));
            if (idx < 0) {
                // ret == -(insertion point) - 1
                // insertion point = -ret - 1
                // insertion point == index of first elem >= key
                int curIdx = indexOf(agent);
                // If the agent already sits before the insertion point, moving it removes it from
                // there and shifts the point down by one. Example: idx = -4 means insertion point
                // 3. An agent at index 1 makes this return -3, which encodes insertion point 2.
                if (curIdx >= 0 && curIdx < -idx - 1) {
                    return idx+1;
                }
            }
            return idx;
        }

        public void reset() {
            // reuse the list if it is already an empty, modifiable one
            if (d_occs == null || !d_occs.isEmpty() || d_occs == Collections.EMPTY_LIST) {
                d_queueBegin = -1;
                d_occs = new ArrayList<OccDist>();
                d_positions = Collections.emptyMap();
            }
        }

        protected void add(OccAgent occ, double dist) {
            d_occs.add(new OccDist(occ, dist));
        }

        protected void finish(KB kb, ANode door) {
            Collections.sort(d_occs, EdgeDistanceComparator.INSTANCE);
            // Built only after sorting, so each stored index matches the sorted order.
            d_positions = !d_occs.isEmpty() ? new IdentityHashMap<OccAgent, Integer>(d_occs.size()) : Collections.emptyMap();
            int idx = 0;
            for (OccDist occ : d_occs) {
                d_positions.put(occ.occ, idx++);
            }
            if (d_occs.isEmpty()) {
                // An empty queue swaps in the shared immutable empty list. reset() sees this and
                // allocates a new list before the next add().
                d_occs = Collections.emptyList();
            }

            // examine the agents from zero onward to see where the first
            // queuing (non-moving) agent is
            int idxQueueBegin = findFirstNonMoving(kb, d_occs, 0, d_occs.size(), 1);
            if (idxQueueBegin == d_occs.size()) {
                idxQueueBegin = -1;
            }
            d_queueBegin = idxQueueBegin;
            // The flowrate sample is tagged as queuing whenever any agent in the queue is not
            // moving.
            d_flowrate.record(kb, d_queueBegin != -1);
        }

        private static int findFirstNonMoving(KB kb, List<OccDist> occs, int begIdx, int endIdx, int direction) {
            // Scans from begIdx until it reaches endIdx. With direction -1 it scans backwards, and
            // endIdx must then be below begIdx.
            for (int i=begIdx; i != endIdx; i+=direction) {
                OccDist occDist = occs.get(i);
                if (isQueuing(kb, occDist.occ)) {
                    return i;
                }
            }
            return endIdx;
        }

        /**
         * Defaults: time counted from sim time 0; an agent is queuing if its average speed over
         * the last 2 s is at most 10% of its max speed.
         */
        public static boolean isQueuing(KB kb, OccAgent occ) {
            return isQueuing(kb, occ, 0.0, 0.10, 2.0);
        }

        public static boolean isQueuing(KB kb, OccAgent occ, double asOfSimTime, double moveSpeedClassification, double timeToVelocityReference) {
            final double eps = 1e-6;
            // With collision handling on, an agent with no occupant to avoid is never counted as
            // queuing, however slow it is.
            if (kb.getParams().handle_collisions && occ.getAvoidOcc() == null) {
                return false;
            }
            // give the agent time to get up to speed before classifying it
            double startAccelTime = OccAgent.calcSpeedupTime(-occ.getOcc().maxVel, occ.getOcc().maxVel,
                    occ.getMaxStartAccel(kb));
            // The allowance is the time to go from -maxVel to +maxVel, plus the averaging window.
            // Before that much time has passed since asOfSimTime, nobody is classed as queuing.
            if (kb.getCurrentSimTime() - asOfSimTime < startAccelTime + timeToVelocityReference) {
                return false;
            }
            return theUtil.le(occ.getAverageSpeedAlongPath(kb, timeToVelocityReference),
                    moveSpeedClassification * occ.getOcc().maxVel, eps);
        }
    }
}
