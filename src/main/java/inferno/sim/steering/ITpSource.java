/*
 * Supplies a point located in a mesh triangle on demand: a fixed point, an agent's current
 * location, or a point set a given distance from a leader agent toward a follower. The
 * agent-backed source can find its agent lazily in the KB by id on first use. The offset source
 * builds on the agent source. It takes the leader's location and pushes it toward the follower,
 * keeping the result on the mesh either inside the leader's triangle or by walking across edges
 * that are not exits.
 */
package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public interface ITpSource {
    public TriPoint getTriPoint();

    public static class ConstTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private TriPoint d_tpoint;

        public ConstTpSource(TriPoint tpoint) {
            d_tpoint = tpoint;
        }

        @Override
        public TriPoint getTriPoint() {
            return d_tpoint;
        }
    }

    public static class AgentTpSource implements ITpSource, Serializable {
        private static final long serialVersionUID = 1L;

        private OccAgent d_agent;

        // Used to look up the agent lazily when it is not given directly.
        private KB d_kb = null;
        private Integer d_agentId = null;

        public AgentTpSource(OccAgent agent) {
            d_agent = agent;
        }

        public AgentTpSource(KB kb, int agentId) {
            d_agent = null;
            d_kb = kb;
            d_agentId = agentId;
        }

        @Override
        public TriPoint getTriPoint() {
            if (d_agent == null) {
                // The agent is looked up once, on the first call. Clearing the KB and id afterward
                // means every later call reuses the cached agent.
                d_agent = d_kb.getAgents().get(d_agentId);
                d_kb = null;
                d_agentId = null;
            }
            return d_agent.getLoc();
        }
    }

    /**
     * Currently, uses {@link EdgeFilters#rejectAllExits()}.
     */
    public static class OffsetTpSource extends AgentTpSource {
        private static final long serialVersionUID = 1L;

        private Mesh d_mesh;
        private OccAgent d_follower;

        private double d_distOffLeader;

        public OffsetTpSource(OccAgent leader, Mesh mesh, OccAgent follower, double distOffLeader) {
            super(leader);
            d_mesh = mesh;
            d_follower = follower;

            d_distOffLeader = distOffLeader;
        }

        @Override
        public TriPoint getTriPoint() {
            TriPoint leaderPos = super.getTriPoint();

            // The direction runs from the leader toward the follower and is scaled to the offset
            // distance. For example, with the leader at (0,0), the follower at (4,0) and an offset
            // of 1, the candidate point is (1,0).
            Vector3d followOffset = Util3D.vector(leaderPos.p, d_follower.getPos());
            followOffset.normalize();
            followOffset.scale(d_distOffLeader);
            Point3d offLeader = new Point3d(leaderPos.p);
            offLeader.add(followOffset);

            // Fast path: the offset point lies inside the leader's own triangle, so no edge walk
            // is needed.
            if (leaderPos.tri.containsExact(offLeader)) {
                return new TriPoint(leaderPos.tri, offLeader);
            }

            try {
                // Otherwise the mesh is walked from the leader along the offset, refusing every
                // exit edge. A null result falls back to the leader's own location.
                Mesh.EdgeCrossing exit = d_mesh.getCrossedEdges(leaderPos.tri, leaderPos.p, followOffset,
                        PathFilters.filterEdges(EdgeFilters.rejectAllExits()), 1);

                if (exit == null) {
                    return leaderPos;
                } else {
                    return new TriPoint(exit.enterLoc.tri, exit.destPt);
                }
            } catch (Mesh.CrossedEdgesException e) {
                // If the edge walk fails, the follower's own location is returned, so the target
                // becomes where the follower already stands.
                return d_follower.getLoc();
            }
        }
    }
}
