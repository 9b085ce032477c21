/*
 * Defines typed links between two agents, one side recording whom an agent is helping and the
 * other who is helping it. Equality holds only between the same class referring to the very same
 * OccAgent instance, so an Assisting and an AssistedBy on one agent never match.
 */
package inferno.sim;

/**
 * Generic relation between two agents.
 *
 */
public interface IRelation {

    /**
     * Relation to an agent being helped.
     *
     */
    public static class Assisting implements IRelation, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public final OccAgent agentBeingHelped;
        public Assisting(OccAgent agentBeingHelped) {
            this.agentBeingHelped = agentBeingHelped;
        }
        @Override
        public int hashCode() {
            // The referenced agent must be non-null, as hashCode dereferences it.
            return agentBeingHelped.hashCode();
        }
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof Assisting))
                return false;
            // Compares agents by reference identity, not by OccAgent.equals.
            return ((Assisting)o).agentBeingHelped == this.agentBeingHelped;
        }
    }

    /**
     * Relation to the agent helping.
     *
     */
    public static class AssistedBy implements IRelation, java.io.Serializable {
        private static final long serialVersionUID = 1L;
        public final OccAgent agentHelping;
        public AssistedBy(OccAgent agentHelping) {
            this.agentHelping = agentHelping;
        }
        @Override
        public int hashCode() {
            // Needs a non-null helper agent, since it is dereferenced here.
            return agentHelping.hashCode();
        }
        @Override
        public boolean equals(Object o) {
            if (o == null || !(o instanceof AssistedBy))
                return false;
            return ((AssistedBy)o).agentHelping == this.agentHelping;
        }
    }

}
