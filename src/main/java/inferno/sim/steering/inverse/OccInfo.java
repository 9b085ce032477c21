package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * constant information for the current steering of an occupant
 */
public class OccInfo {
    /** the swarm occupant */
    public final OccAgent oa;
    
    /** collision radius of the occ to use for steering */
    public final double radius;

    /** collision priority to use for steering */
    public final double priority;

    /** collision filter for the occ to use for steering */
    public final Predicate<OccAgent> collisionFilter;

    /** collision filter for occs with raised priorities */
    public final Predicate<OccAgent> raisedPriorityFilter;

    /**
     * Shared by reference. The freeing retries reuse the original cache, so the max velocity is
     * computed once per steering update.
     */
    public final CachedData cache;

    public OccInfo(OccAgent oa,
            double radius, double priority,
            Predicate<OccAgent> collisionFilter,
            Predicate<OccAgent> raisedPriorityFilter,
            CachedData cache) {
        this.oa = oa;
        this.radius = radius;
        this.priority = priority;
        this.collisionFilter = collisionFilter;
        this.raisedPriorityFilter = raisedPriorityFilter;
        this.cache = cache;
    }
    
    public static class CachedData {
        public final double maxVel;
        
        /**
         * maxVel is fixed when the cache is built and does not follow later changes within the
         * same update.
         */
        public CachedData(KB kb, OccAgent oa) {
            maxVel = OccAgent.getMaxVel(kb, oa.getOcc());
        }
    }
}
