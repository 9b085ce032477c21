/*
 * Supplies per-door flow-rate strategies that the simulation asks for the maximum rate through a
 * DoorQueue in a given DoorDir, with isFinite telling callers whether a strategy can ever bound
 * flow. SpecificFlow scales a per-width parameter, Fixed returns a set value, and FromDensity
 * derives the rate from crowding in the room being left. The three shared constants give callers
 * ready instances, and each class's equals lets separate or deserialized copies match those
 * constants.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;

/**
 * Door flow rate can be some amount, be constrained by density of the room
 * the agents are leaving, or can be unlimited.
 *
 */
public interface IDoorFlowrate {

    public static final SpecificFlow SPECIFIC_FLOW = new SpecificFlow();

    /**
     * Positive infinity makes isFinite false, so callers can tell this flow is unbounded.
     */
    public static final Fixed UNLIMITED = new Fixed(Double.POSITIVE_INFINITY);

    public static final FromDensity FROM_DENSITY = new FromDensity();

    public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir);

    public boolean isFinite(KB kb);

    /**
     * Specific flow comes from inferno params (kb.getParams().specific_flowrate_max)
     *
     */
    public static class SpecificFlow implements IDoorFlowrate, java.io.Serializable {
        static final long serialVersionUID = 1L;
        @Override
        public boolean equals( Object o ) {
            // All SpecificFlow instances compare equal, and hashCode uses the class, so they match
            // as map keys.
            return o == this || o instanceof SpecificFlow;
        }
        @Override
        public int hashCode() {
            return SpecificFlow.class.hashCode();
        }
        @Override
        public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
            // Per-width maximum from params times the door's effective width, e.g. 1.3 × 2.0 =
            // 2.6.
            return kb.getParams().specific_flowrate_max * q.getEffWidth();
        }
        @Override
        public boolean isFinite(KB kb) {
            // Depends only on the parameter, not on the door.
            return !Double.isInfinite(kb.getParams().specific_flowrate_max);
        }
    }
    public static class Fixed implements IDoorFlowrate, java.io.Serializable {
        static final long serialVersionUID = 1L;
        public final double flowrate;
        public Fixed(double flowrate) {
            this.flowrate = flowrate;
        }
        @Override
        public boolean equals( Object o ) {
            // Two Fixed are equal only when their flowrate values are equal under ==.
            return o == this || o instanceof Fixed && ((Fixed)o).flowrate == flowrate;
        }
        @Override
        public int hashCode() {
            return Double.hashCode(flowrate);
        }
        @Override
        public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
            return flowrate;
        }
        @Override
        public boolean isFinite(KB kb) {
            return !Double.isInfinite(flowrate);
        }
    }
    /**
     * No flow through an exit door against the exit direction, and none through a door of zero width.
     * Otherwise:
     *   flowrate = flowRate(1.4, min(max(density of source node, door_flow_density_min), door_flow_density_max)) * (effective width of door)
     *
     */
    public static class FromDensity implements IDoorFlowrate, java.io.Serializable {
        static final long serialVersionUID = 1L;
        @Override
        public boolean equals( Object o ) {
            return o == this || o instanceof FromDensity;
        }
        @Override
        public int hashCode() {
            return FromDensity.class.hashCode();
        }
        @Override
        public boolean isFinite(KB kb) {
            // Always reports finite, since every result is either 0 or density-limited.
            return true;
        }
        @Override
        public double getMaxFlowrate(KB kb, DoorQueue q, DoorDir dir) {
            // An exit door passes nothing except in its node's exit direction.
            if (q.isExitDoor() && dir != DoorDir.getExitDir(q.getNode()))
                return 0;
            // A zero-width door passes nothing, and returning here skips the density lookup.
            if (q.getEffWidth() == 0)
                return 0;
            ANode n = q.src(dir);
            // Density of the node being left, e.g. 10 occupants over 20 area gives 0.5, which with
            // a minimum of 1 and a maximum of 3 is clamped to 1 below.
            double d = n.getNumOccupants() / n.getArea();
            Param params = kb.getParams();
            return KnownFuncs.flowRate(1.4, Math.min(Math.max(d, params.door_flow_density_min), params.door_flow_density_max)) * q.getEffWidth();
        }
    }
}
