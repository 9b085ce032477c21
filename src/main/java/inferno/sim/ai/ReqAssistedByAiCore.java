package inferno.sim.ai;

import inferno.data2.Mesh;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.sim.DoorQueue;
import inferno.sim.Engine;
import inferno.sim.EngineOp;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.StandStill;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * AI core that expects to be getting help from someone. Follows that person while
 * being helped and stands still otherwise.
 */
public class ReqAssistedByAiCore implements IAiCore, Serializable {
	private static final long serialVersionUID = 1;
	
	/**
	 * Used whenever there is no active helper.
	 */
	private final ISteeringBehavior d_wait = new StandStill();
	private ISteeringBehavior d_follow = null;
	private IGoalInstance d_goalInstance = null;
	
	@Override public IProgressNote getProgress(KB kb, OccAgent a) {
		return (d_goalInstance == null) 
				? IProgressNote.PROGRESSING
				: d_goalInstance.getProgress(kb, a);
	}
	
	@Override public ISteeringBehavior getSteering(OccAgent a) {
		if (d_follow == null) return d_wait;
		
		IRelation.AssistedBy rel = (IRelation.AssistedBy) a.getRelation(IRelation.AssistedBy.class);
		// Follow only while the relation exists and names a helper.
		if ((rel != null ? rel.agentHelping : null) != null) {
			return d_follow;
		} else {
			return d_wait;
		}
	}

	@Override public void init(KB kb, OccAgent a) {
		initGoal(kb, a, a.getGoalIx());
	}

	private void initGoal(KB kb, OccAgent a, int ix) {
		d_goalInstance = a.getOcc().goal.get(ix).begin(kb, a);
	}
	
	@Override public void update(Engine e, KB kb, OccAgent a) {
		IRelation.AssistedBy rel = (IRelation.AssistedBy) a.getRelation(IRelation.AssistedBy.class);
		OccAgent helper = rel != null ? rel.agentHelping : null;
		
		// Special case to initialize the follower agent as not only do we need to follow the other
		// agent, if the other agent breaks the connection, we want to immediately break this
		// connection as well.
		if ((d_follow == null) && (helper != null)) {
			assert(d_follow == null);
			// Initialize the follower steering behavior
			final double RADIUS_BUFFER = 0.05; // 5cm buffer between the agents
			// For example, radii of 0.25 and 0.25 plus the 0.05 buffer give 0.55.
			double offset = helper.getRadius() + a.getRadius() + RADIUS_BUFFER;
			ITpSource.OffsetTpSource tpSource = new ITpSource.OffsetTpSource(helper, kb.getMesh(), a, offset);
			LocalTimeEstimate timeEst = new LocalTimeEstimate.QueueSizes();
			LocallyQuickest lq = new LocallyQuickest(a, timeEst, new PointTarget(tpSource));
			d_follow = new MoveToGoal(kb, a, lq);
		} else if ((d_follow != null) && (rel == null)) {
			d_follow = null;
		}
		
		// --------------------------------------------------------------------------------------
		// Standard goal concerns below
		
		if (helper == null) {
			return;
		}
		
		boolean removeRels = false;
		boolean finishedGoal = false;
		List<IGoal> goal = a.getOcc().goal;
		int goalIx = a.getGoalIx();
		IGoal g = goal.get(goalIx);
		if (d_goalInstance.isReached(kb, a)) {
			// Goal reached: end it and advance to the next one, if any.
			
			removeRels = true;
			finishedGoal = true;
			d_goalInstance.end(kb, a);
			
			if ((goalIx + 1) < goal.size()) {
				initGoal(kb, a, goalIx + 1);
				a.setGoalIx(goalIx + 1);
			}
		} else if (isExitCloseEnough(kb, g, a)) {
			// The exit is close enough for the agent to continue without assistance.
			removeRels = true;
			finishedGoal = true;
		}
		
		// Both sides of the pairing are removed through ops pushed onto the engine.
		if (finishedGoal && (rel != null)) {
			e.pushOp(new EngineOp.RemoveRelation(a, rel));
			
			// Remove that relationship tag from the helper
			IRelation rel2 = helper.getRelation(IRelation.Assisting.class);
			if (rel2 != null) {
				e.pushOp(new EngineOp.RemoveRelation(helper, rel2));
			}
		}
		
		
		if (removeRels) {
			// Once assistance ends, the agent is handed to DefaultAiCore.
			e.pushOp(new EngineOp.SetAi(DefaultAiCore.class, Arrays.asList(a)));
		}
	}

	public static boolean isExitCloseEnough(KB kb, IGoal g, OccAgent a) {
		if (g instanceof ExitGoal) {
			// It's an exit goal. See if it's close enough.
			
			final ExitGoal eg = (ExitGoal) g;
			boolean close = false;
			// Edges are shortened by the agent's radius.
			Mesh.SplitEdge[] startEdges = kb.getMesh().getShortenedEdges(a.getRadius());
			for (PathGen.EdgeGoal extGoal : Shortest.getExitGoals(kb, eg)) {
				// Only mark the edge as available if it's not blocked.
				if (extGoal.edge.data.node.isClosed()) continue;
				
				double dist = extGoal.getMinDistance(startEdges, a.getPos());
				// The first open exit closer than 2.0 is enough.
				if (dist < 2.0) {
					close = true;
					break;
				}
			}
			return close;
		}
		return false;
	}

	@Override public void doorCrossed(double time, OccAgent a, DoorQueue dq) {
		d_goalInstance.doorCrossed(a, dq);
		// Every steering behavior is told of the crossing, including the one not currently in use.
		d_wait.doorCrossed(time, a, dq);
		if (d_follow != null) {
			d_follow.doorCrossed(time, a, dq);
		}
	}
}
