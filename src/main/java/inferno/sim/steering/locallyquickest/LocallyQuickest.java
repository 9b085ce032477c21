package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.IPath;
import inferno.sim.path.PartialPath;
import inferno.sim.path.PathChange;
import inferno.sim.path.TriFilters;
import inferno.sim.steering.IPathPlanner;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Determines the locally quickest path to the global target, accounting for
 * estimated local queue and travel times.
 */
public class LocallyQuickest implements IPathPlanner, Serializable {
	static final long serialVersionUID = 1L;
	
	private IGlobalTarget d_globalTarget;
	private Map<ILocalTarget, TargetInfo> d_localTargetInfo;
	private List<ILocalTarget> d_validLocalTargets;
	private int d_estimateId;
	private LocalTimeEstimate d_estimator;
	
	/* *** State Variables as of Previous Path Selection *** */
	/** Previous best local target. */
	private ILocalTarget d_prevBestLocalTarget;
	/** Previous best local target's quickest path. */
	private LQuickPath d_prevBestLocalTargetPath;
	/** Time the previous best local target was first chosen */
	private double d_tBestLocalTargetFirstChosen;
	/** Time of last evaluation of the choice of best local target */ 
	private double d_tBestLocalTargetEvaluated;
	/** Number of evaluations since the last invalidation */
	private int d_numEvals;
	
	/** Distance last reset */
	private double d_distTravelledLastReset;
	/** Distance agent had traveled at the last path evaluation */
	private double d_prevDistTravelled;
	/** Filter for edges the agent may cross while following its path */
	private Predicate<WingedEdge> d_transientEdgeFilter;
	/** Current room of the agent */
	protected ANode d_room;
	
	private Backtrack d_backtrack;

	public LocallyQuickest(OccAgent a, LocalTimeEstimate estimator, IGlobalTarget target) {
		d_estimator = estimator;
		d_globalTarget = target;
		
		// Reset temporal state data and clear cached local targets
		
		/* The room is left null, so that the next path selection knows
		 * this is the first call after an initialization.
		 */
		d_room = null;
		
		invalidate(a,true);
		// -1 marks that no estimate has been cached; checkCache clears cached targets whenever the
		// estimate's change id differs.
		d_estimateId = -1;
		
		// Instantiate after invalidating
		
		d_transientEdgeFilter = 
				getTransientEdgeFilter(null,Collections.<WingedEdge>emptySet(),true);
		
		d_backtrack = new Backtrack();
	}
	
	private static Predicate<WingedEdge> getTransientEdgeFilter(ANode r,
			Set<WingedEdge> explicitCrossings, boolean obeyOneWayDoors) {
		// An edge passes if it is listed in explicitCrossings or is not accepted by
		// acceptRoomEdges(r). Dangerous-edge filtering is then applied on top.
		Predicate<WingedEdge> filter = Predicates.or(
				Filters.accept(explicitCrossings),
				EdgeFilters.acceptRoomEdges(r).negate());
		
		filter = EdgeFilters.filterDangerous(filter,obeyOneWayDoors);
		return filter;
	}
	
	public void checkCache(KB k, OccAgent a) {
		Estimate estimate = k.getPathEstimates();
		
		if (estimate.getChangeId() != d_estimateId) {
			// Invalidate local target data
			d_localTargetInfo = null;
			d_validLocalTargets = null;
			// This resets the distance baseline that getBestTarget measures movement from.
			d_prevDistTravelled = a.getOcc().totalDistanceMeters;

			d_estimateId = estimate.getChangeId();
		}
	}

	@Override
	public void doorCrossed(double t,OccAgent a,DoorQueue q) {
		// Before the first getPath the room is unknown, so crossings are ignored and backtrack
		// memory is not updated.
		if (d_room == null) {
			return;
		}
		assert (q.getR1() == d_room || q.getR2() == d_room);

		ANode r2 = (q.getR1() == d_room) ? q.getR2() : q.getR1();
		if (d_room != r2) {
			
			// Update backtrack prevent mechanism
								
			d_backtrack.update(this, q, r2);
			
			// Order matters here: Backtrack.update reads d_room as the room being left and
			// d_prevBestLocalTarget as the target just pursued, and both change in the next two
			// lines.
			d_room = r2;
			invalidate(a, true);
		}
	}
	
	private ANode getDestNode(ANode r1, WingedEdge q) {
		ANode r2 = q.getNode1();
		if (r1 == r2) {
			r2 = q.getNode2();
		}
		return r2;
	}

	public void invalidate(OccAgent a, boolean validateCachedTargets) {
		d_prevBestLocalTarget = null;
		// Setting the evaluation time to -infinity makes needsNewPath's time check pass at once.
		d_tBestLocalTargetFirstChosen = Double.POSITIVE_INFINITY;
		d_tBestLocalTargetEvaluated = Double.NEGATIVE_INFINITY;
		d_distTravelledLastReset = a.getOcc().totalDistanceMeters;
		d_numEvals = 0;
		
		if (validateCachedTargets) {
			// Anything that used this might be out of date
			d_localTargetInfo = null;
			d_validLocalTargets = null;
		}
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB k, OccAgent a) {
		return d_transientEdgeFilter;
	}

	/**
	 * Whether the given target is the currently chosen local target.
	 */
	private boolean isCurrTarget(ILocalTarget target) {
		return target.equals(d_prevBestLocalTarget);
	}

	private void evalLocalPath(KB k, OccAgent a, 
							   ILocalTarget target,
							   TargetEval targetEval,
							   boolean forceNewPath, 
							   Map<ILocalTarget,LQuickPath> pathCache) {
		// Each target's path is computed at most once per pathCache.
		if (pathCache.containsKey(target)) 
			return;
		
		LQuickPath p;
		double remainingDist;
		// The current target reuses its last path and the agent's actual remaining distance unless
		// a new path is forced.
		if (isCurrTarget(target) && !forceNewPath) {
			// Continue to move to current local target
			p = d_prevBestLocalTargetPath;
			
			remainingDist = 
					a.getPathFollow().getRemainingKnownDistance(a);
			
		} else {
			// Try to get a new path, cache it and it's length.
			p = getLocalPath(k, a, target);
			if (p != null) 
				remainingDist = p.getLocalLength();
			else
				remainingDist = Double.POSITIVE_INFINITY;
		}
		// A null path is cached with an infinite length, which makes hasPath false.
		pathCache.put(target, p);
		targetEval.setPathLength(remainingDist);
	}
	
	private LQuickPath getLocalPath(KB k, OccAgent a, ILocalTarget localTarget) {
		TargetInfo targetInfo = d_localTargetInfo.get(localTarget);
		IGlobalTarget globalTarget = targetInfo.target;
		Estimate.DoorToGoalValue tailEst = targetInfo.tailInfo;
		
		Predicate<PathChange> filter = getPathPlanningFilter(k,a);
		return localTarget.getLocalPath(k, a, filter, globalTarget, tailEst);
	}

	private Predicate<PathChange> getPathPlanningFilter(KB k, OccAgent a) {
		// Local planning is limited to the current room once that room is known.
		Predicate<ANode> roomFilter = d_room != null 
									? Filters.accept(d_room) 
									: Filters.acceptAll(ANode.class);
		
		return a.generatePathFilter(k, 
															TriFilters.filterDangerous(roomFilter,true), 
															EdgeFilters.acceptAll(),
															OccAgent.PathFilterType.LOCAL);
	}

	private List<ILocalTarget> getValidLocalTargets(Collection<ILocalTarget> localTargets, double maxDist,
													Predicate<TargetInfo> tailDistFilter,
													KB k, OccAgent a,
													Map<ILocalTarget,LQuickPath> pathCache) {
		List<ILocalTarget> validTargets = new ArrayList<ILocalTarget>();
		
		for (ILocalTarget lTarget : localTargets) {
			TargetInfo targetInfo = d_localTargetInfo.get(lTarget);
			
			// With maxDist infinite, this still prunes targets whose tail distance is itself
			// infinite.
			if (maxDist <= targetInfo.tailInfo.dist)
				continue; // Prune if we cannot possibly get there in time
			
			if (!tailDistFilter.test(targetInfo))
				continue;

			// Null paths are cached too, so an unreachable target is not planned again within this
			// pathCache.
			if (!pathCache.containsKey(lTarget)) {
				// Try to get a new path, cache it and it's length.
				pathCache.put(lTarget,getLocalPath(k, a, lTarget));
			}

			LQuickPath p = pathCache.get(lTarget);

			if (p == null)
				continue; // Cannot get there

			validTargets.add(lTarget);
		}
		
		return validTargets;
	}
	
	@Override
	public boolean needsNewPath(KB k, OccAgent a, double t) {
		if (d_prevBestLocalTarget == null) {
			return true; // There is no previous local target
		}
		
		// After this invalidate, the time check below always returns true.
		if (d_globalTarget.getHasChangedRooms(k, a)) {
			invalidate(a, true);
		}
		
		double t_p = k.getParams().min_repath_dt;
		// d_numEvals counts getPath calls since the last invalidate. Only the gap between the
		// first and second evaluation is scaled, for example 1.0 s times 0.3 giving 0.3 s.
		if (d_numEvals == 1) {
			// Allows for variable time between first and second evaluation
			t_p *= a.d_realTimeModifier;
		}
		double t_e = d_tBestLocalTargetEvaluated + t_p;
		
		return theUtil.ge(k.getCurrentSimTime(),t_e,1e-6);
	}

	private void getTargetsInRoom(KB k, OccAgent a, ANode r, Set<ILocalTarget> targets) {
		// Add doors
		for (WingedEdge q : r.getDoorEdges()) {
			// Internal doors are never local targets.
			if (q.isInternal()) 
				continue;
			targets.add(new LocalDoorTarget(q));
		}
		
		// Add global(first) targets that are local to the room
		targets.addAll(d_globalTarget.getLocalTargets(k,a,r));
	}
	
	/**
	 * Calculates the best path to the best local target in the agent's
	 * current room.
	 */
	@Override
	public IPath getPath(KB k, OccAgent a, boolean forceNewPath) {
		Occupant occ = a.getOcc();
		double t = k.getCurrentSimTime();
		// This is counted first, so d_numEvals is 1 after the first call following an invalidate.
		d_numEvals++;
		d_tBestLocalTargetEvaluated = t;
		
		checkCache(k, a);
		
		if (d_room == null) {
			// First call after an initialization
			d_room = occ.curNode;
		} else if (occ.curNode != d_room) {
			// The occupant's current node is taken as correct, and everything cached for the old
			// room is dropped.
			System.err.printf("[0x9823ba] Occupant, %s, trying to get locally quickest path in wrong room.  Expected room %s, got room %s%nClearing backtrack prevention.%n",
							  a.getOcc().name, d_room, occ.curNode);
			d_room = occ.curNode;
			invalidate(a, true);
		}
		
		assert (d_room != null);
		if (d_room == null) {
			System.err.printf("[0x8b0xfe] Occupant %s has null room%n", occ.name);
			return null;
		}
		
		// This set stays empty unless one of the two caches has to be rebuilt from the room's
		// targets.
		Set<ILocalTarget> localTargets = Collections.emptySet();
		if (d_localTargetInfo == null || d_validLocalTargets == null) {
			localTargets = new LinkedHashSet<ILocalTarget>();
			getTargetsInRoom(k, a, d_room, localTargets);
		}
		
		// Target info must exist before validity filtering, which reads each target's tail info.
		if (d_localTargetInfo == null) {
			assert (d_globalTarget != null);
			d_localTargetInfo = getLocalTargetEstimates(k, a, localTargets, d_globalTarget,
														occ.curNode, a.isSelected());
		}
		
		if (d_validLocalTargets == null) {
			Map<ILocalTarget,LQuickPath> pathCache = new HashMap<ILocalTarget,LQuickPath>();
			List<ILocalTarget> validTargets;
			
			// Relax backtrack prevention until some target is reachable
			while (true) {
				Predicate<TargetInfo> backtrackFilter = d_backtrack.getFilter(d_room);
				validTargets = getValidLocalTargets(localTargets, Double.POSITIVE_INFINITY,
													backtrackFilter, k, a, pathCache);
				if (!validTargets.isEmpty() || Predicates.alwaysTrue(backtrackFilter)) {
					break;
				}
				d_backtrack.clearNextBacktrack();
			}
			
			d_validLocalTargets = validTargets;
			// Info for unreachable or filtered targets is dropped, so later lookups only see valid
			// targets, in insertion order.
			d_localTargetInfo.keySet().retainAll(validTargets);
			
			// A previous choice that is no longer valid is cleared, but the room's cached target
			// lists are kept.
			if (d_prevBestLocalTarget != null && !d_validLocalTargets.contains(d_prevBestLocalTarget)) {
				invalidate(a, false);
			}
			
			for (Map.Entry<ILocalTarget,TargetInfo> entry : d_localTargetInfo.entrySet()) {
				// Tail targets are computed only after retainAll, so they are drawn from valid
				// targets alone.
				entry.getValue().localTailTargets = 
						getLocalTargetsOnTail(d_validLocalTargets, entry.getKey());
			}
			
			// getValidLocalTargets admits only targets with a non-null cached path, which
			// initEvals asserts.
			initEvals(d_validLocalTargets, pathCache, d_localTargetInfo);
			d_prevDistTravelled = a.getOcc().totalDistanceMeters;
		}
		
		LQuickPath p = null;
		if (!d_validLocalTargets.isEmpty()) {
			BestTarget best = getBestTarget(k, a, forceNewPath);
			if (best != null) {
				// The first-chosen time is kept while the same target stays chosen, since queue
				// estimates for the current target depend on it.
				if (!isCurrTarget(best.target)) {
					d_prevBestLocalTarget = best.target;
					d_tBestLocalTargetFirstChosen = k.getCurrentSimTime();
				}
				
				// Keep the evaluations of this round
				for (Map.Entry<ILocalTarget,TargetInfo> entry : d_localTargetInfo.entrySet()) {
					TargetEval targetEval = best.targetEvals.get(entry.getKey());
					if (targetEval != null) {
						entry.getValue().eval = targetEval;
					}
				}
				
				p = best.path;
				d_prevBestLocalTargetPath = p;
			} else if (d_prevBestLocalTarget != null) {
				// Losing the previous target with no replacement clears everything, so the next
				// call rebuilds the room's targets.
				invalidate(a, true);
			}
		}
		
		IPath path = null;
		Set<WingedEdge> explicitCrossings;
		if (p == null) {
			explicitCrossings = Collections.emptySet();
		} else {
			path = p.path;
			// Doors on the chosen path become crossable through the transient edge filter, while
			// other edges accepted by acceptRoomEdges(d_room) stay blocked.
			explicitCrossings = new IdentityHashSet<WingedEdge>();
			for (TriEdge te : p.edges) {
				if (te.edge.isDoor()) {
					explicitCrossings.add(te.edge);
				}
			}
		}
		
		d_transientEdgeFilter = getTransientEdgeFilter(d_room, explicitCrossings,
													   a.getOcc().obeyOnewayDoors);
		d_prevDistTravelled = a.getOcc().totalDistanceMeters;
		return path;
	}
	
	protected static class TargetEval implements Serializable {
		private static final long serialVersionUID = 1L;
		public double tFlowrateReset;
		public double tLastEvaluated;
		public double queueTimeLastKnown;
		public double pathLenLastKnown;
		public double pathLenEst;
		
		/**
		 * The copy includes queueTimeLastKnown. Each round evaluates copies, and the stored evals
		 * change only when getPath keeps a round's results.
		 */
		public TargetEval(TargetEval copy) {
			this(copy.tFlowrateReset,copy.tLastEvaluated,
				 copy.pathLenLastKnown,copy.pathLenEst);
			queueTimeLastKnown = copy.queueTimeLastKnown;
		}
		
		public TargetEval(double tFlowrateReset) {
			// NaN lengths mark an unevaluated target, and a last-evaluated time of -infinity makes
			// its queue evaluation due at once.
			this(tFlowrateReset,Double.NEGATIVE_INFINITY,Double.NaN,Double.NaN);
		}
		
		public TargetEval(double tFlowrateReset, double tLastEvaluated,
						  double pathLenLastKnown, double pathLenEst) {
			this.tFlowrateReset = tFlowrateReset;
			this.tLastEvaluated = tLastEvaluated;
			this.pathLenLastKnown = pathLenLastKnown;
			this.pathLenEst = pathLenEst;
		}
		
		public boolean isInitialized() { return !Double.isNaN(pathLenEst); }
		
		public void setPathLength(double remainingDist) {
			pathLenLastKnown = remainingDist;
			pathLenEst = remainingDist;
		}
		
		public boolean hasPath() {
			// Only +infinity means unreachable; a NaN length still counts as having a path.
			return !Double.isInfinite(pathLenEst);
		}
		
		public boolean isLenEstExact() {
			return isInitialized() && theUtil.eq(pathLenEst, pathLenLastKnown,1e-3);
		}
		
		/**
		 * Once a target has been evaluated, the estimate may shrink only by the distance
		 * travelled, and never below the straight-line distance. For example, a previous estimate
		 * of 12, 3 travelled and 7 straight-line gives max(7, 9) = 9. An infinite, unreachable
		 * estimate stays as it is.
		 */
		public void updatePathLenEst(double distLeftToDoor,double distTravelled) {
			if (!isInitialized()) {
				// Never evaluated before, so no constraint
				pathLenEst = distLeftToDoor;
			} else if (hasPath()) {
				// Occupant has been evaluated before, constrain new estimate to 
				// the distance they have traveled since the last evaluation.
				double distTraveledSinceLastEval = distTravelled;
				pathLenEst = Math.max(distLeftToDoor, 
						pathLenEst - distTraveledSinceLastEval);
			}
		}
	}
	
	/** Struct used to store target information during evaluation */
	private static class TargetInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public final ILocalTarget ltarget;
		
		/** The local target represents this global target */
		public final IGlobalTarget target; 
		
		/** Estimate from the local target to the global target */
		public final Estimate.DoorToGoalValue tailInfo; 
		
		/** The natural direction the occupant would be traveling through a door */
		public final DoorDir naturalDir;
		public TargetEval eval;
		public Collection<ILocalTarget> localTailTargets;
		
		public TargetInfo(ILocalTarget target, IGlobalTarget globalTarget,
						  Estimate.DoorToGoalValue tailInfo, DoorDir naturalDir, 
						  double t_distEval) {
			// Add the target and initial values
			this.ltarget = target;
			this.target = globalTarget;
			this.tailInfo = tailInfo;
			this.naturalDir = naturalDir;
			// The eval stays uninitialized until initEvals sets the path length.
			this.eval = new TargetEval(0.0);
			this.localTailTargets = Collections.emptyList();
		}
	}
	
	/**
	 * Stores the results of the most recent evaluation of all local targets
	 * for a particular occupants global target.
	 */
	private static class BestTarget {
		public final ILocalTarget target;
		public final LQuickPath path;
		public final Map<ILocalTarget,TargetEval> targetEvals;
		
		public BestTarget(ILocalTarget target, LQuickPath path,
						  Map<ILocalTarget,TargetEval> targetEvals) {
			this.target = target;
			this.path = path;
			this.targetEvals = targetEvals;
		}
	}
	
	protected static class LQuickPath implements Serializable {
		private static final long serialVersionUID = 1L;
		public final IPath path;
		public final List<TriEdge> edges;
		
		public LQuickPath(IPath path, List<TriEdge> edges) {
			this.path = path;
			this.edges = edges;
		}
		
		public double getLocalLength() {
			if (path instanceof PartialPath) {
				// For a partial path, only the distance within the room counts.
				return ((PartialPath)path).getLocalDist();
			}
			return path.length(true);
		}
	}

	
	private static class LTargetFuture {
		public final LocalDoorTarget ltarget;
		public final Future<Estimate.DoorToGoalValue> future;
		
		public LTargetFuture(LocalDoorTarget ltarget,
							 Future<Estimate.DoorToGoalValue> future) {
			this.ltarget = ltarget;
			this.future = future;
		}
	}

	private static class TargetCostComparer {
		public final ILocalTarget target;
		public final double distTravelled;
		public final double tailDist;
		public final double[] localTimeEst;
		public final double localDist;
		public final int priority;
		
		public TargetCostComparer(KB k, OccAgent a, ILocalTarget target, int priority,
				double distTravelled, double localDist, 
				double tailDist, double[] localTimeEst) {
			this.target = target;
			this.distTravelled = distTravelled;
			this.tailDist = tailDist;
			this.priority = priority;
			this.localTimeEst = localTimeEst;
			this.localDist = localDist;
		}
		
		private static boolean equal(double a, double b, double minTol, double tolFn) {
			// The tolerance scales with the larger value but never drops below minTol. For
			// example, a radius of 0.3 gives minTol 0.6; with a fraction of 0.1 and tails of 20
			// and 21.5, the tolerance is 2.15, so the two tails count as equal.
			double tol = Math.max(minTol,Math.max(a, b) * tolFn);
			return theUtil.eq(a, b, tol);
		}
		
		/**
		 * Compares the local door costs of this target and another.  Nearly
		 * equal tail distances are treated as equal; equal costs are broken
		 * by priority and then by local distance.
		 * 
		 * @return negative if this target is preferred, positive otherwise
		 */
		public int compareTo(KB k, OccAgent a, ILocalTarget currBest, TargetCostComparer b) {
			double minTailTol = a.getRadius()*2;
			double tailFracTol = k.getParams().local_tail_tol_frac;
			// Force good ordering of tail door
			boolean equal = equal(tailDist,b.tailDist,minTailTol,tailFracTol);
			double aTailDist, bTailDist;
			if (equal) {
				// Nearly equal tails both use the smaller one, so the decision rests on the local
				// terms and not on a small tail difference.
				aTailDist = bTailDist = Math.min(tailDist,b.tailDist);
			} else {
				aTailDist = tailDist;
				bTailDist = b.tailDist;
			}

			double aQTime = localTimeEst[0];
			double bQTime = b.localTimeEst[0];
			
			double aCost = LocalDoorCosts.getCost(k, a, target.equals(currBest), distTravelled,
												localDist, aTailDist, 
												aQTime, localTimeEst[1]);
			
			double bCost = LocalDoorCosts.getCost(k, a, b.target.equals(currBest), b.distTravelled,
												b.localDist, bTailDist,
												bQTime, b.localTimeEst[1]);
			
			// Ties within 1e-6 go to the higher priority value, then to the shorter local
			// distance. If both are equal as well, this target wins, so the method never returns
			// 0.
			if (theUtil.eq(aCost,bCost,1e-6)) {
				if ((priority < b.priority || (priority==b.priority && b.localDist < localDist))) {
					return 1;
				}
				return -1;
			} else  {
				// Normal ordering
				return bCost < aCost ? 1 : -1;
			}
		}
		
		@Override
		public String toString() {
			return target.toString();
		}
	}
	
	private double getLocalQueueTimeEstimate(KB k, OccAgent a, 
											 ILocalTarget lTarget, double distLeft) {
		
		double t_firstChosen =  
				  isCurrTarget(lTarget)
				? d_tBestLocalTargetFirstChosen
				: Double.POSITIVE_INFINITY;
		
		return lTarget.getLocalQueueTimeEstimate(k,a,d_estimator,t_firstChosen,distLeft,
												 d_localTargetInfo.get(lTarget).tailInfo);
	}
	
	private double getLocalTravelTimeEstimate(KB k, OccAgent a, 
			 								  ILocalTarget lTarget, double localDist) {
		return lTarget.getLocalTravelTimeEstimate(k, a, d_estimator, localDist);
	}
	
	private DoorDir getLocalDoorDirection(LocalDoorTarget lTarget) {
		WingedEdge q = lTarget.door;
		TargetInfo targetInfo = d_localTargetInfo.get(lTarget);
		TriEdge te = targetInfo.tailInfo.getFirstEdge(q);
		
		// An exit door with no first tail edge takes its direction from a null triangle.
		if (te == null && q.isExit()) {
			return q.getDir((Tri)null);
		} else {
			assert (te != null);
			return q.getDir(te.tri);
		}
	}
	
	/**
	 * Derives the time estimate for a ILocalTarget using TargetEval.
	 * @param k
	 * @param a
	 * @param target
	 * @param targetEval
	 * @param evalQueue 
	 * @param timeEstCache
	 * @return array indexed as [Queue Time, Travel Time]
	 */
	private double[] getLocalTimeEstimate(KB k, OccAgent a, ILocalTarget target,
			TargetEval targetEval,
			Predicate<ILocalTarget> evalQueue,
			Map<ILocalTarget,double[]> timeEstCache) {
		
		// The cache ensures each target's queue estimate, and its side effects on tLastEvaluated,
		// happens at most once per round.
		double[] timeEst = timeEstCache.get(target);
		if (timeEst != null) {
			return timeEst;
		}
		
		// Use the path length estimate
		double len = targetEval.pathLenEst;
		// An unreachable target gets infinite times without any queue evaluation.
		if (Double.isInfinite(len)) {
			timeEst = new double[] { 
				Double.POSITIVE_INFINITY,	
				Double.POSITIVE_INFINITY};
			timeEstCache.put(target, timeEst);
			return timeEst;
		}

		double qTimeEst;
		if (evalQueue.test(target)) {
			// Update queue estimates
			qTimeEst = getLocalQueueTimeEstimate(k,a,target,len);
			targetEval.tLastEvaluated = k.getCurrentSimTime();
			targetEval.queueTimeLastKnown = qTimeEst;
		} else {
			// Use last known value
			qTimeEst = targetEval.queueTimeLastKnown;
		}
		
		// Always evaluate the travel time estimate
		double tTimeEst = getLocalTravelTimeEstimate(k,a,target,len);

		// Return and cache the pair
		timeEst = new double[] {qTimeEst,tTimeEst};
		timeEstCache.put(target, timeEst);
		return timeEst;
	}
	
	/**
	 * Returns the lowest cost local target.  If a list is given and the
	 * previous best target was not chosen, the targets that compare better
	 * than the previous best target are added to it.
	 * 
	 * @see LocalDoorCosts#getCost
	 */
	private ILocalTarget getLowestCostTarget(KB k, OccAgent a, 
							 Collection<? extends ILocalTarget> localTargets, 
							 Map<ILocalTarget,TargetEval> targetEvalMap, 
							 Map<ILocalTarget,double[]> timeEstCache, 
							 List<ILocalTarget> validTargets) {
		List<TargetCostComparer> tieBreakList = new ArrayList<TargetCostComparer>();
	
		TargetCostComparer prevBestTarget = null;
		// This is the distance since the last invalidate, not since the last evaluation.
		double distTraveled = a.getOcc().totalDistanceMeters-d_distTravelledLastReset;
		
		for (ILocalTarget lTarget : localTargets) {
			TargetEval targetEval = targetEvalMap.get(lTarget);
			
			double qTPlusTTime[];
			
			TargetInfo targetInfo = d_localTargetInfo.get(lTarget);
			// Targets within the agent's radius count as reached
			double localDistToTarget = targetEval.pathLenEst;
			if (localDistToTarget < a.getRadius()) 
				localDistToTarget = 0.0; 
			double tailDist = targetInfo.tailInfo.dist;
			
			qTPlusTTime = timeEstCache.get(lTarget);
			if (isCurrTarget(lTarget)) {
				// Account for the time needed to stop
				double reqStopTime = OccAgent.calcStopTime(
						a.getVel().length(), a.getMaxStopAccel(k));
				
				// This builds a new array so the cached estimate is left unchanged. Travel time is
				// reduced by the time needed to stop, floored at 0: for example, 4 s of travel
				// with a 1.5 s stop time becomes 2.5 s.
				qTPlusTTime = new double[] {
					qTPlusTTime[0], 
					Math.max(0,qTPlusTTime[1]-reqStopTime)};
			}
			// The priority bits are 0x1 for the current target, 0x2 for no tail targets and 0x4
			// for the global target. A higher number wins a cost tie, so being the global target
			// outweighs the other two bits combined.
			int priority = 0;
			if (isCurrTarget(lTarget))
				priority |= 0x1;
			if (d_localTargetInfo.get(lTarget).localTailTargets.isEmpty())
				priority |= 0x2;
			
			// Prefer the global target
			if (isGlobalTarget(lTarget)) 
				priority |= 0x4;
			
			TargetCostComparer c = new TargetCostComparer(k,a,lTarget,priority,
										distTraveled,localDistToTarget,tailDist,qTPlusTTime);				
			tieBreakList.add(c);
			if (prevBestTarget == null && lTarget.equals(d_prevBestLocalTarget))
				prevBestTarget = c;
			
			if (KB.DEBUG_PATHS && a.isSelected()) {
				System.out.printf("%s's location through %s:%n",
								  a.getOcc().name,lTarget != null ? lTarget.toString() : null);
			}
		}
		
		// Sort by door tail distance in ascending order
		Collections.sort(tieBreakList, new Comparator<TargetCostComparer>() {
			@Override
			public int compare(TargetCostComparer o1, TargetCostComparer o2) {
				return Double.compare(o1.tailDist, o2.tailDist);
			}
		});
		
		// Callers pass at least two targets, so the list is never empty here.
		TargetCostComparer bestTarget = tieBreakList.get(tieBreakList.size()-1);
		for (int i = tieBreakList.size()-2; i>=0; i--) {
			TargetCostComparer tc = tieBreakList.get(i);
			int d = tc.compareTo(k,a,d_prevBestLocalTarget,bestTarget);
			
			// Only choose this target if it compares better.  If the costs
			// are the same, the first best chosen must be preserved.
			if (d < 0) {
				bestTarget = tc;
			} 
		}	
		
		// Save the list of locally valid targets
		if (validTargets != null && 
			d_prevBestLocalTarget != null &&
			!bestTarget.target.equals(d_prevBestLocalTarget)) {
			
			assert (prevBestTarget != null);
			// The backup list holds targets that beat the previous best directly, and
			// getBestTarget re-evaluates them with exact data.
			for (TargetCostComparer tc : tieBreakList) {
				// Keep only targets that compare better than the previous best
				if (tc == prevBestTarget || 
					tc.compareTo(k, a, d_prevBestLocalTarget, prevBestTarget) >= 0)
					continue;
				
				validTargets.add(tc.target);
			}
			
			assert (!validTargets.isEmpty());
		}
		
		return bestTarget.target;
	}
	
	protected static <CollT extends Collection<WingedEdge>>
		CollT getDoorsOnPath(LQuickPath p, CollT crossedQueues) {
		
		if (p == null) {
			return crossedQueues;
		}
		
		for (TriEdge te : p.edges) {
			WingedEdge q = te.edge;
			if (q.isDoor()) {
				crossedQueues.add(q);
			}
		}
		
		return crossedQueues;
	}
	
	/**
	 * Determines the time at which the next queue time estimate can be
	 * made.  Targets in the direction of the current target, and the current
	 * target itself, are evaluated right away.  Otherwise the delay after the
	 * last evaluation is linearly interpolated between the minimum and 
	 * maximum repath times by the agent's average speed relative to its 
	 * maximum speed.
	 * 
	 * @param k
	 * @param occ
	 * @param localTarget
	 * @param naiveDir
	 * @param lastEvalTime
	 * @return
	 */
	private double getNextQueueEvalTime(KB k, OccAgent occ, ILocalTarget localTarget, Vector3d naiveDir, double lastEvalTime) {
		if (naiveDir == null || localTarget.equals(d_prevBestLocalTarget)) {
			// No current target, or this is the current target: 
			// evaluate right away
			return k.getCurrentSimTime();
		}
		
		Vector3d naiveDirToTarget = getNaiveDir(k, occ, localTarget);
		// A target in the same half-plane as the current target's direction, including a zero dot
		// product, is due immediately.
		if (naiveDir.dot(naiveDirToTarget) >= 0) {
			return k.getCurrentSimTime();
		}
		
		double minEvalTime = k.getParams().min_repath_dt;
		double maxEvalTime = k.getParams().max_repath_dt;
		// Targets behind the agent are delayed by min + f*(max - min), where f is average speed
		// over max speed. For example, min 1, max 5 and f = 0.6 give 3.4 s after the last
		// evaluation. A tLastEvaluated of -infinity makes the target due at once.
		double dt = theUtil.lerp(minEvalTime, maxEvalTime, 
				occ.getAverageSpeedAlongPath(k,k.getParams().local_speed_avg_time) / occ.getOcc().maxVel);
		
		return lastEvalTime + dt;
	}

	/**
	 * Obtains the naive, straight-line direction from the occupant position 
	 * to a target, normalized.
	 * @param k
	 * @param a
	 * @param target
	 * @return
	 */
	private Vector3d getNaiveDir(KB k, OccAgent a, ILocalTarget target) {
		Vector3d d = target.getNaiveDistanceVec(k,a,d_room);
		Util.safeNormalize(d,1e-9);
		return d;
	}
	
	private List<ILocalTarget> getInitialTestTargets(KB k, OccAgent a, 
													 boolean resetPathLenEst, double distTraveled,
													 Map<ILocalTarget,TargetEval> targetEvalMap,
													 Map<ILocalTarget,LQuickPath> pathCache) {
		for (ILocalTarget lTarget : d_validLocalTargets) {
			TargetInfo targetInfo = d_localTargetInfo.get(lTarget);
			
			TargetEval targetEval = new TargetEval(targetInfo.eval);
			targetEvalMap.put(lTarget, targetEval);
			
			// Straight-line distance to the target
			double distToVisPoint = 
					Util.safeNormalize(lTarget.getNaiveDistanceVec(k, a, d_room), 1e-9);
			
			targetEval.updatePathLenEst(distToVisPoint, distTraveled);
		}
		
		return getTestTargets(k, a, d_validLocalTargets, resetPathLenEst, false, targetEvalMap, pathCache);
	}
	
	private List<ILocalTarget> getTestTargets(KB k, OccAgent a, 
											  Collection<? extends ILocalTarget> queueTargets,
											  boolean resetPathLenEst, boolean verify, 
											  Map<ILocalTarget,TargetEval> targetEvalMap,
											  Map<ILocalTarget,LQuickPath> pathCache) {
		// Targets on the tail of a reachable target are also considered.
		
		Deque<ILocalTarget> toConsider = new ArrayDeque<ILocalTarget>(queueTargets);
		// The set keeps each target queued at most once, even when tails refer back to each other.
		Set<ILocalTarget> toConsiderSet = new HashSet<ILocalTarget>(toConsider);
		List<ILocalTarget> validTargets = new ArrayList<ILocalTarget>();
		
		while (!toConsider.isEmpty()) {
			ILocalTarget ltar = toConsider.removeFirst();
			TargetEval targetEval = targetEvalMap.get(ltar);
			
			// The current target is always re-planned. Other targets are re-planned only in verify
			// mode and only when their length estimate is not exact.
			if (ltar.equals(d_prevBestLocalTarget) ||
				(verify && !targetEval.isLenEstExact())) {
				evalLocalPath(k, a, ltar, targetEval, resetPathLenEst, pathCache);
			}
			if (!targetEval.hasPath()) {
				// Can't reach this local target, move on
				continue;
			}
			
			validTargets.add(ltar);
				
			// Always consider targets on the tail
			Collection<ILocalTarget> tailTargets = d_localTargetInfo.get(ltar).localTailTargets;
			for (ILocalTarget tailTarget : tailTargets) {
				if (!toConsiderSet.contains(tailTarget)) {
					toConsider.addLast(tailTarget);
					toConsiderSet.add(tailTarget);
				}
			}
		}
		
		return validTargets;
	}

	/**
	 * 
	 * @param k
	 * @param a
	 * @param resetPathLenEst 
	 * @return
	 */
	private BestTarget getBestTarget(KB k, OccAgent a, boolean resetPathLenEst) {
		final double distTraveled = a.getOcc().totalDistanceMeters-d_prevDistTravelled;
		// Calculate whether to check paths
		resetPathLenEst |= distTraveled > 1e-3;
		
		Map<ILocalTarget,LQuickPath> pathCache = new HashMap<ILocalTarget, LQuickPath>();
		Map<ILocalTarget,TargetEval> targetEvalMap = new HashMap<ILocalTarget,TargetEval>();
		
		// Add initial, valid targets
		List<ILocalTarget> validTargets = getInitialTestTargets(k, a, resetPathLenEst, 
							distTraveled, targetEvalMap, pathCache);
		
		// A null cached path for the previous target means it can no longer be reached, and
		// returning null makes getPath invalidate.
		if (validTargets.isEmpty() || 
		    (d_prevBestLocalTarget != null &&
			 pathCache.get(d_prevBestLocalTarget) == null /* Previous local target invalidated */)) {
			return null;
		}
			
		// Check paths
		ILocalTarget currTarget = d_prevBestLocalTarget;
		
		// Compute the direction from the current local target
		Vector3d startingDir = currTarget != null ? getNaiveDir(k, a, currTarget) : null;
		
		Set<ILocalTarget> knownTargets = new IdentityHashSet<ILocalTarget>();
		
		// Find targets whose queue estimates are due
		for (ILocalTarget target : validTargets) {
			TargetEval targetEval = targetEvalMap.get(target);
			double t_nextQueue = 
					getNextQueueEvalTime(k,a,target,startingDir,targetEval.tLastEvaluated);
			boolean evalQueue = theUtil.ge(
					k.getCurrentSimTime(), t_nextQueue, 1e-6);
			
			if (evalQueue) {
				knownTargets.add(target); 
			}
		}
		
		Predicate<ILocalTarget> evalQueue = Filters.accept(knownTargets);
		
		// Targets that compare better than the previous best target
		List<ILocalTarget> backupTargets = new ArrayList<ILocalTarget>();
		
		// Compare the relative costs of all local targets, reusing old values
		ILocalTarget bestTarget = getBestTarget(k,a,validTargets,targetEvalMap,
												evalQueue,backupTargets);
		
		// When the cheap pass, using estimated lengths and possibly stale queue times, prefers a
		// new target, the switch is checked again. The challengers that beat the current target,
		// plus the current target itself, are re-run with exact paths and fresh queue estimates,
		// so only a challenger that still wins on exact data replaces the current target.
		if (d_prevBestLocalTarget != null) {
			if (bestTarget == null || !isCurrTarget(bestTarget)) {
				assert (!backupTargets.isEmpty());

				// Really evaluate the current best target
				validTargets = new ArrayList<ILocalTarget>(backupTargets);
				validTargets.add(d_prevBestLocalTarget);

				validTargets = 
				getTestTargets(k, a, validTargets, resetPathLenEst, true, targetEvalMap, pathCache);
				assert (!validTargets.isEmpty());
				bestTarget = getBestTarget(k,a,validTargets,targetEvalMap,
										   Predicates.alwaysTrue(),null);
			}
		}
		
		if (bestTarget == null) {
			return null;
		}
		
		// Get path to target
		TargetEval targetEval = targetEvalMap.get(bestTarget);
		evalLocalPath(k, a, bestTarget, targetEval, resetPathLenEst, pathCache);
		
		assert(pathCache.containsKey(bestTarget));
		
		LQuickPath bestPath = pathCache.get(bestTarget);
		// If path null we know there is no reachable local 
		// target for the best local target
		if (bestPath == null) {
			return null;
		}
		
		return new BestTarget(bestTarget,bestPath,targetEvalMap);			
	}
	
	private ILocalTarget getBestTarget(KB k, OccAgent a, 
			 Collection<? extends ILocalTarget> localTargets,
			 Map<ILocalTarget,TargetEval> targetEvalMap,
			 Predicate<ILocalTarget> evalQueue,
			 List<ILocalTarget> backupTargets) {
		assert !localTargets.isEmpty();
		// A single target skips cost and queue evaluation, so its eval stays unchanged.
		if (localTargets.size() == 1) {
			// Only one (valid) local target to consider... It is the best.
			return localTargets.iterator().next();
		}
		
		Map<ILocalTarget,double[]> timeEstCache = new HashMap<ILocalTarget,double[]>();
		for (ILocalTarget target : localTargets) {
			TargetEval targetEval = targetEvalMap.get(target);
			getLocalTimeEstimate(k,a,target,targetEval,evalQueue,timeEstCache);
		}
		
		// Add the queue times of the targets on each target's tail (into copies: a tail target's own estimate stays)
		Map<ILocalTarget,double[]> withTails = new HashMap<ILocalTarget,double[]>();
		for (ILocalTarget target : localTargets) {
			TargetInfo targetInfo = d_localTargetInfo.get(target);
			
			if (targetInfo.localTailTargets.isEmpty()) {
				// No fan-out, just a single door
				continue;
			}
			
			double[] timeEst = timeEstCache.get(target).clone();
			
			for (ILocalTarget tailTarget : targetInfo.localTailTargets) {
				TargetEval tailTargetEval = targetEvalMap.get(tailTarget);
				double[] tailTimeEst = getLocalTimeEstimate(k,a,tailTarget,tailTargetEval,
						 evalQueue,timeEstCache);
				
				timeEst[0] += tailTimeEst[0];
			}
			withTails.put(target, timeEst);
		}
		timeEstCache.putAll(withTails);
		
		ILocalTarget bestTar = getLowestCostTarget(k, a, localTargets, targetEvalMap, timeEstCache, backupTargets);
		
		if (KB.DEBUG_PATHS && a.isSelected()) {
			System.out.printf("**** Selected Door: %s ****%n",bestTar.toString());
		}
		
		return bestTar;
	}

	/**
	 * Derives the tail estimates from each local target to the global target.
	 * @param k
	 * @param a
	 * @param localTargets
	 * @param globalTarget
	 * @param room
	 * @param debug
	 * @return
	 */
	private Map<ILocalTarget,TargetInfo> getLocalTargetEstimates(KB k, OccAgent a, 
			Collection<ILocalTarget> localTargets, IGlobalTarget globalTarget, ANode room, boolean debug) {
		Map<ILocalTarget,TargetInfo> localTargetsInfo = 
				new LinkedHashMap<ILocalTarget,TargetInfo>();
		
		List<LTargetFuture> futures = 
				new ArrayList<LTargetFuture>(localTargets.size());
		for (ILocalTarget target : localTargets) {
			// A global target inside the room gets a zero tail and no natural direction.
			if (d_globalTarget.isLocalTarget(target)) {
				// Global target local to the occupant room, just add this
				
				Estimate.DoorToGoalValue tailEst = new Estimate.DoorToGoalValue(
						null,null,0,0,null,null,null,Collections.<Pair<WingedEdge,DoorDir>>emptyList());
				
				localTargetsInfo.put(target,
						new TargetInfo(target,d_globalTarget,tailEst,null,
									   k.getCurrentSimTime()));
				continue;
			}
			
			assert (target instanceof LocalDoorTarget);
			LocalDoorTarget localDoorTarget = (LocalDoorTarget)target;
			
			// All requests are issued before the first get(), so they can overlap.
			Future<Estimate.DoorToGoalValue> distFromLocalTarget = 
					d_globalTarget.getDistFromLocalTarget(k,a,localDoorTarget,room);
			futures.add(new LTargetFuture(localDoorTarget,distFromLocalTarget));
		}
	
		for (LTargetFuture future : futures) {
			LocalDoorTarget lDoor = future.ltarget;
			
			Estimate.DoorToGoalValue tailEst;
			try {
				tailEst = future.future.get();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			
			DoorDir enterDir = lDoor.door.getDir(room).opposite();
			DoorDir naturalEnterDir;
			// Compare possible natural directions to measure whether there is
			// a natural or non-natural path to the global door leaving from 
			// the local door
			if (tailEst.naturalDist == tailEst.dist) {
				// Use same door direction
				naturalEnterDir = enterDir;
			} else {
				// Use opposite door direction
				naturalEnterDir = enterDir.opposite();
			}
			
			localTargetsInfo.put(lDoor, new TargetInfo(lDoor,d_globalTarget,
							tailEst,naturalEnterDir,k.getCurrentSimTime()));
		}
		
		if (debug) {
			PrintStream out = k.getParams().out;
			out.println("Door to Goal Distance Map for Selected Agent:");
			printDoorToGoalDist(localTargetsInfo, out);
		}
		
		return localTargetsInfo;
	}
	
	private void printDoorToGoalDist(Map<ILocalTarget,TargetInfo> localTargetsInfo, PrintStream out) {
		for (ILocalTarget target : localTargetsInfo.keySet()) {
			TargetInfo mapValue = localTargetsInfo.get(target);
			
			String localTargetStr = target.toString();
			String globalTargetStr = mapValue.target.toString();
			
			out.printf("localTarget=%s; globalTarget=%s; dist=%.2f%n",
					localTargetStr,globalTargetStr,mapValue.tailInfo.dist);
		}
		
		out.printf("%n");
	}

	private Collection<ILocalTarget> getLocalTargetsOnTail(Collection<ILocalTarget> localTargets, ILocalTarget target) {
			
		ArrayList<ILocalTarget> onTailList = new ArrayList<ILocalTarget>();
		Set<Pair<WingedEdge,DoorDir>> usedDoors = d_localTargetInfo.get(target).tailInfo.usedDoors;
		for (ILocalTarget t : localTargets) {
			// Only other door targets can lie on a tail. A door qualifies when its door and local
			// direction appear among the tail's used doors.
			if (!(t instanceof LocalDoorTarget) ||
				t.equals(target)) 
				continue;
			
			LocalDoorTarget ldt = (LocalDoorTarget)t;
			DoorDir dir = getLocalDoorDirection(ldt);
			if (usedDoors.contains(new Pair<WingedEdge,DoorDir>(ldt.door,dir))) {
				onTailList.add(t);
			}
		}
		
		if (onTailList.isEmpty()) {
			return Collections.emptyList();
		}
		onTailList.trimToSize(); // Saves memory
		return onTailList;
	}

	private void initEvals(Collection<ILocalTarget> localTargets, Map<ILocalTarget, LQuickPath> pathCache,
						   Map<ILocalTarget,TargetInfo> infoMap) {
		for (ILocalTarget lTarget : localTargets) {
			TargetInfo targetInfo = infoMap.get(lTarget);
			LQuickPath p = pathCache.get(lTarget);
			// Every target passed in must already have a non-null path in the cache.
			assert (p != null);
			targetInfo.eval.setPathLength(p.getLocalLength());
		}
	}

	private boolean isGlobalTarget(ILocalTarget tar) {
		return d_globalTarget.isLocalTarget(tar);
	}

	/**
	 * Helper class that remembers previously visited rooms and crossed 
	 * doors to prevent the agent from backtracking.
	 */
	private static class Backtrack implements Serializable {
		static final long serialVersionUID = 1L;

		// Rooms the agent should not return to
		private final Set<ANode> d_previousVisitedRooms;

		// Doors the agent should not cross again
		private final Set<WingedEdge> d_previousDoors;
		
		// Direction the agent entered the current room, relative to the
		// natural direction of the door
		private EnterDir d_enterDir;
		
		public Backtrack() {
			d_previousVisitedRooms = new IdentityHashSet<ANode>();
			d_previousDoors = new IdentityHashSet<WingedEdge>();
			d_enterDir = EnterDir.UNKNOWN;
		}
		
		public void update(LocallyQuickest lq, DoorQueue q, ANode r2) {
			
			// This resets first, so every early return leaves the entry direction UNKNOWN.
			d_enterDir = EnterDir.UNKNOWN;
			
			try {
				if (lq.d_room == null) {
					return;
				}
				// Without a chosen target, only the room being left is remembered.
				if (lq.d_prevBestLocalTarget == null || lq.d_localTargetInfo == null) {
					d_previousVisitedRooms.add(lq.d_room);
					return;
				}
				
				if (!lq.d_localTargetInfo.containsKey(lq.d_prevBestLocalTarget)) {
					return;
				}
				
				// Did we enter the room the target door leads to?
				boolean enteredTargetRoom = lq.d_prevBestLocalTarget instanceof LocalDoorTarget &&
									((LocalDoorTarget)lq.d_prevBestLocalTarget).door.getAdjNode(lq.d_room) == r2;
					
				if (enteredTargetRoom) {
					d_previousVisitedRooms.add(lq.d_room);
					
					if (!q.getNode().getDoorEdges().isEmpty()) {
						WingedEdge e = q.getNode().getDoorEdges().get(0);
						LocalDoorTarget prevDoor = new LocalDoorTarget(e);
						TargetInfo ti = lq.d_localTargetInfo.get(prevDoor);
						if (ti != null) {
							// The entry counts as NATURAL when the crossing direction into r2
							// matches the natural direction recorded for that door.
							if (e.getDir(r2) == ti.naturalDir) {
								d_enterDir = EnterDir.NATURAL;
							} else {
								d_enterDir = EnterDir.UNNATURAL;
							}
						}
					}
				}
				
				// Did we cross through the target door?
				boolean crossedTargetDoor = 
						(lq.d_prevBestLocalTarget instanceof LocalDoorTarget) && 
						((LocalDoorTarget)(lq.d_prevBestLocalTarget)).door.data.node == q.getNode();
				
				if (crossedTargetDoor) {
					// Remember the crossed door
					if (!q.getNode().getDoorEdges().isEmpty()) {
						WingedEdge e = q.getNode().getDoorEdges().get(0);
						d_previousDoors.add(e);
					}
				} else {
					// A door crossed that was not the target is forgotten, so a door left by
					// accident is not blocked.
					if (!q.getNode().getDoorEdges().isEmpty()) {
						WingedEdge e = q.getNode().getDoorEdges().get(0);
						d_previousDoors.remove(e);
					}
					if (KB.DEBUG_PATHS || KB.DEBUG_STEERING) {
						System.err.printf("Occupant accidently enters %s, not updating backtrack prevent.%n", r2);
					}
				}
			} finally {
				// This runs on every return path, so the room just entered is never left in the
				// visited set.
				d_previousVisitedRooms.remove(r2);
			}
		}
		
		public void clearNextBacktrack() {
			// Clear only one kind of memory at a time
			if (!d_previousVisitedRooms.isEmpty()) {
				d_previousVisitedRooms.clear();
			} else if (!d_previousDoors.isEmpty()) {
				d_previousDoors.clear();
			}
		}
		
		public Predicate<TargetInfo> getFilter(final ANode currRoom) {
			if (d_previousVisitedRooms.isEmpty() &&
				d_previousDoors.isEmpty()) {
				// With nothing remembered, this returns the accept-all filter, which the
				// relaxation loop in getPath relies on to stop.
				return Filters.acceptAll();
			}
			
			return new Predicate<TargetInfo>() {
				@Override
				public boolean test(TargetInfo ti) {
					// A remembered door on the tail rejects the target before the natural-entry
					// exemption below is checked. The exemption therefore only overrides the
					// visited-room check.
					if (!d_previousDoors.isEmpty() && ti.ltarget instanceof LocalDoorTarget) {
						for (Pair<WingedEdge,DoorDir> ud : ti.tailInfo.usedDoors) {
							if (d_previousDoors.contains(ud.v1)) {
								return false;
							}
						}
					}
					
					if (d_enterDir == EnterDir.NATURAL) {
						if (ti.ltarget instanceof LocalDoorTarget) {
							WingedEdge e = ((LocalDoorTarget) ti.ltarget).door;
							DoorDir d = e.getDir(currRoom).opposite(); // Door enter dir
							if (ti.naturalDir == d) {
								// Always use natural doors
								return true;
							}
						}
					}
					
					if (!d_previousVisitedRooms.isEmpty()) {
						for (Pair<WingedEdge,DoorDir> ud : ti.tailInfo.usedDoors) {
							ANode r1 = ud.v1.getNode1();
							ANode r2 = ud.v1.getNode2();
							
							if (d_previousVisitedRooms.contains(r1) ||
								d_previousVisitedRooms.contains(r2)) {
								return false;
							}
						}
					}
					
					return true;
				}
			};
		}
		
		private enum EnterDir { UNKNOWN, NATURAL, UNNATURAL };
	}
}
