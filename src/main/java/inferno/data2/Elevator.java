package inferno.data2;

import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Server class that defines an elevator.
 * 
 * State sequence:
 * READY
 * MOVING TO PICKUP -> level
 * PICKUP
 * MOVING TO DISCHARGE
 * DISCHARGING
 * READY
 * 
 */
public class Elevator implements Serializable {

	private static final long serialVersionUID = 3777956873954926895L;


	public static final int STATE_READY = 0;
	public static final int STATE_MOVING_TO_PICKUP = 1;
	public static final int STATE_PICKUP = 2;
	public static final int STATE_MOVING_TO_DISCHARGE = 3;
	public static final int STATE_DISCHARGING = 4;
	
	
	
	// State 
	/** Levels that are not yet in service */
	private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
	/**
	 * Levels keyed by levelId. A level waiting for its tFirstAvailable sits in
	 * d_outOfServiceLevels and is moved here by updateLevelsInService. LinkedHashMap keeps
	 * insertion order, which getLevels returns.
	 */
	private final Map<Integer, ElevatorLevel> d_inServiceLevels;
	
	
	private ElevatorLevel d_activeLevel;
	
	// Parameters
	/**
	 * Node where people enter into/exit the elevator
	 */
	private final ANode d_dischargeNode;
	/**
	 * The level whose pickup node is the discharge node. It stays null if no such level is added,
	 * and then getDischargeLevel falls back to the active level.
	 */
	private ElevatorLevel d_dischargeLevel;
	
	// Timing parameters
	private double d_openTime;
	private double d_closeDelay;
	
	
	/** Distance within which the first queued occupant at a pickup door counts as entering */
	private double d_detectEnteringOccDist;
	
	// configuration
	/**
	 * Orders levels by priority -- priority floors first, then by height
	 * 
	 */
	private Comparator<ElevatorLevel> d_prioritySorter;
	private double d_rFactor;
	private double d_maxDensity;
	
	// state
	private int d_state;
	/** Last simulated time, or NaN if not simulated yet */
	private double d_tLastUpdate;
	/**
	 * Seconds left until the doors are open at the active pickup level. It may go below zero by
	 * the overshoot of the last tick.
	 */
	private double d_tRemPickup;
	/**
	 * Seconds left until the doors are open at the discharge level.
	 */
	private double d_tRemDischarge;
	/**
	 * Absolute sim time at which the pickup doors close. It only moves later while in
	 * STATE_PICKUP.
	 */
	private double d_tPickupClose;
	
	/** Keep current, rather than recalc assuming it's unlikely to change */
	private Vector3d d_currentDischargeVector;
	
	
	
	/**
	 * 
	 * @param dischargeNode
	 * 
	 */
	public Elevator(final ANode dischargeNode, final double openTime, final double closeTime, final double rFactor, final double maxDensity) {
		d_dischargeNode = dischargeNode;
		d_openTime = openTime;
		d_closeDelay = closeTime;
		
		d_rFactor = rFactor;
		d_maxDensity = maxDensity;
		
		// With an empty priority list, levels are ordered by height alone.
		d_prioritySorter = new PrioritySorter(Collections.<Integer>emptyList());
		
		d_detectEnteringOccDist = 7;
		
		
		
		d_outOfServiceLevels = new LinkedHashMap<>();
		d_inServiceLevels = new LinkedHashMap<>();
		
		
		
		d_activeLevel = null;
		
		d_state = STATE_READY;
		d_tLastUpdate = Double.NaN;
		d_currentDischargeVector = null;
		
	}
	
	
	public double getOpenTime() { return d_openTime; }
	public double getCloseDelay() { return d_closeDelay; }
	public double getSizeFactor() { return d_rFactor; }
	public double getMaxDensity() { return d_maxDensity; }
	
	
	
	
	public void setTopPriorityFloors(List<Integer> topPriorityLevelIds) {
		d_prioritySorter = new PrioritySorter(topPriorityLevelIds);
	}
	public List<Integer> getTopPriorityFloors() {
		// The cast holds because d_prioritySorter is only ever assigned a PrioritySorter.
		return Collections.unmodifiableList(((PrioritySorter)d_prioritySorter).d_priorityFloors);
	}
	
	
	public Comparator<ElevatorLevel> getFloorSorter() { return d_prioritySorter; }
	
	
	

	/**
	 * Configure reactive nodes
	 * @param kb
	 */
	public void init(KB kb) {
		// The discharge node gets no close estimate; pickup nodes get their level's default
		// estimate.
		configureElevatorNode(d_dischargeNode, null, d_rFactor, d_maxDensity);
		
		for (ElevatorLevel l : d_inServiceLevels.values()) {
			ITimeEstimate dtEst = getDefaultTimeEstimate(l);
			
			
			configureElevatorNode(l.pickupNode, dtEst, d_rFactor, d_maxDensity);
		}
		for (ElevatorLevel l : d_outOfServiceLevels.values()) {
			ITimeEstimate dtEst = getDefaultTimeEstimate(l);
			
			
			configureElevatorNode(l.pickupNode, dtEst, d_rFactor, d_maxDensity);
		}
	}
	
	/**
	 * Door close estimate for a level that is not the active one: its first available time plus the full pickup time
	 * @param l
	 * @return
	 */
	private ITimeEstimate getDefaultTimeEstimate(ElevatorLevel l) {
		ITimeEstimate dtEst = new ITimeEstimate.Specific(l.tFirstAvailable);
		// Example: tFirstAvailable 30 and pickupTimeTot 12 give 10 + 20 + 12 = 42 at sim time 10,
		// and now + 12 once time 30 has passed.
		dtEst = new ITimeEstimate.FutureFixed(dtEst, l.getPickupTimeTot(this));

		
		return dtEst;
	}
	
	/**
	 * Applies configuration pattern for elevator nodes used by both pickup and discharge nodes
	 * @param node
	 * @param closedFor
	 * @param rFactor
	 * @param maxDensity
	 */
	private void configureElevatorNode(ANode node, ITimeEstimate closedFor, Double rFactor, double maxDensity) {
		node.setDoorsClosed(closedFor);
		node.setRadiusModifier(rFactor);
		// At least one occupant, even when the area and density allow none.
		node.setMaxOccupants( Math.max(1, KnownFuncs.maxPersons(node.getArea(), maxDensity)));
	}
	
	/**
	 * Adds a level; it is in service right away if first available at time zero or earlier
	 * @param level
	 */
	public void addLevel(ElevatorLevel level) {
		// Levels available at time zero or earlier are in service at once. Later ones are promoted
		// when sim time reaches tFirstAvailable.
		if (level.tFirstAvailable <= 0)
			d_inServiceLevels.put(level.levelId, level);
		else
			d_outOfServiceLevels.put(level.levelId, level);
		
		if (level.pickupNode == d_dischargeNode) {
			d_dischargeLevel = level;
		}
	}
	
	/**
	 * Returns copy of service levels: in service, out of service (same order as in and out)
	 * @return
	 */
	public List<ElevatorLevel> getLevels() {
		List<ElevatorLevel> r = new ArrayList<>(d_inServiceLevels.size() + d_outOfServiceLevels.size());
		
		for (ElevatorLevel l : d_inServiceLevels.values())
			r.add(l);
		for (ElevatorLevel l : d_outOfServiceLevels.values())
			r.add(l);
		
		return r;
	}
	
	

	public ANode getDischargeNode() { return d_dischargeNode; }
	public ElevatorLevel getDischargeLevel() { return d_dischargeLevel != null? d_dischargeLevel : d_activeLevel; }



	public ElevatorLevel getActiveLevel() { return d_activeLevel; }
	public int getState() { return d_state; }

	public ElevatorLevel getLevel(int levelId) {
		Integer key = levelId;
		ElevatorLevel r =  d_inServiceLevels.get(key);
		if (r != null)
			return r;
		return d_outOfServiceLevels.get(key);
	}

	// for read
	public Collection<ElevatorLevel> getInServiceLevels() {
		return d_inServiceLevels.values();
	}
	public Collection<ElevatorLevel> getOutServiceLevels() {
		return d_outOfServiceLevels.values();
	}
	


	/**
	 * Sim loop calls update.
	 */
	public void update(final KB kb) {
		double t = kb.getCurrentSimTime();
		// On the first call dt becomes zero instead of the whole sim time.
		if (Double.isNaN(d_tLastUpdate))
			d_tLastUpdate = t;
		assert(d_tLastUpdate <= t);
		
		// Promotion runs before the state update, so a level reaching its time is usable in the
		// same tick.
		updateLevelsInService(kb);
		updateElevatorState(kb);
	}
	
	/**
	 * Whether level with given value is in service.
	 * @param levelId
	 * @return
	 */
	public boolean isLevelInService(int levelId) {
		return d_inServiceLevels.containsKey(levelId);
	}

	
	/**
	 * Makes the given level active and starts moving to pickup there
	 * @param kb
	 * @param levelId
	 */
	public void beginPickup(KB kb, int levelId) {
		assert(d_state == STATE_READY);
		assert(isLevelInService(levelId));
		
		d_activeLevel = d_inServiceLevels.get(levelId);
		
		
		beginState(kb, STATE_MOVING_TO_PICKUP);
	}
	
	/**
	 * Change pickup location / pickup level while moving to pickup
	 * @param kb
	 * @param levelId
	 */
	public void changePickupTo(KB kb, int levelId) {
		assert(d_state == STATE_MOVING_TO_PICKUP);
		assert(isLevelInService(levelId));
		
		ElevatorLevel prevActiveLevel = d_activeLevel;
		d_activeLevel = d_inServiceLevels.get(levelId);
		
		// This is the elapsed part of the old approach, carried over to the new level. Example:
		// old total 20 with 15 remaining gives 5 elapsed; a new total of 12 leaves 7.
		double tEstPickupClose = prevActiveLevel.getPickupTimeTot(this) - d_tRemPickup;
		setTimesForBeginPickup(kb, d_activeLevel.getPickupTimeTot(this) - tEstPickupClose);
		
		// Put old pickup node back at its level time
		if (prevActiveLevel != null && prevActiveLevel != d_activeLevel) {
			// Only a level actually left behind goes back to its default estimate.
			prevActiveLevel.pickupNode.setDoorsClosed(getDefaultTimeEstimate(prevActiveLevel));
		}
	}
	
	
	/**
	 * Only when moving to pickup, get interpolated anim progress
	 * @return
	 */
	public double getPickupProgress() {
		assert(d_state == STATE_MOVING_TO_PICKUP);
		
		double tTotPickup = d_activeLevel.getPickupTimeTot(this);
		
		// Runs from 0 at the start of the approach to 1 when the doors are open.
		return (tTotPickup - d_tRemPickup) / tTotPickup;
	}
	/**
	 * Moving to pickup and doors are opening
	 * @return
	 */
	public boolean isOpeningForPickup() {
		// True during the last openTime seconds of the approach.
		return d_state == STATE_MOVING_TO_PICKUP && d_tRemPickup < d_activeLevel.openTime;
	}
	
	/**
	 * Sets door close estimates for the discharge node and the active pickup node
	 * @param tRemPickup seconds
	 * @param kb
	 */
	private void setTimesForBeginPickup(KB kb, double tRemPickup) {
		// Fixed time for discharge
		double tDischargeEst = kb.getCurrentSimTime() + tRemPickup + d_openTime + d_activeLevel.getDischargeTimeTot(this);
		
		
		d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischargeEst));
		
		// Dynamic time for pickup
		double tPickUpClose = kb.getCurrentSimTime() + tRemPickup;
		
		d_activeLevel.pickupNode.setDoorsClosed(new ITimeEstimate.Specific(tPickUpClose));
		
		d_tRemPickup = tRemPickup;
	}
	
	

	/**
	 * Enters the given state and updates door estimates and positions for it
	 */
	private void beginState(KB kb, int state) {
		d_state = state;
		
		switch (d_state) {
		case STATE_READY:
			// Whenever it is asked, the discharge node reports a close time one second after the
			// current sim time.
			d_dischargeNode.setDoorsClosed(new ITimeEstimate.FutureFixed(null, 1));
			// Once this is cleared, getDischargeLevel can return null if no discharge level was
			// added.
			d_activeLevel = null;
			

			
			break;
			
		case STATE_MOVING_TO_PICKUP:
			setTimesForBeginPickup(kb, d_activeLevel.getPickupTimeTot(this));
			break;
			
		case STATE_PICKUP:

			
			// Now dynamic, starts after detect
			double tDischargeEst = kb.getCurrentSimTime() + d_openTime + d_activeLevel.getDischargeTimeTot(this);
			d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischargeEst));
			d_activeLevel.pickupNode.setDoorsClosed(null);
			
			
			
			
			// Doors stay open at least d_openTime. Detected entries then push the close time later
			// in updateElevatorState.
			d_tPickupClose = kb.getCurrentSimTime() + d_openTime;
			
			
			updateElevatorPos( getElevatorOffset(kb) );
			
			break;
			
		case STATE_MOVING_TO_DISCHARGE:
			tDischargeEst = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this);
			d_dischargeNode.setDoorsClosed(new ITimeEstimate.Specific(tDischargeEst));
			
			// Dynamic
			double tPickupClose = kb.getCurrentSimTime() + d_activeLevel.getDischargeTimeTot(this) + d_openTime;
			ITimeEstimate.Specific pickupFixedBase = new ITimeEstimate.Specific(tPickupClose);
			ITimeEstimate.FutureFixed pickUpEst = new ITimeEstimate.FutureFixed(pickupFixedBase, d_activeLevel.getPickupTimeTot(this));

			d_activeLevel.pickupNode.setDoorsClosed(pickUpEst);
			
			d_tRemDischarge = d_activeLevel.getDischargeTimeTot(this);
			// Kept for updateOccupantLoc so it is not recomputed each tick.
			d_currentDischargeVector = getTeleportVector(d_activeLevel.pickupNode, d_dischargeNode);
			
			break;
			
		case STATE_DISCHARGING:
			
			// reconcile coords
			d_dischargeNode.setDoorsClosed(null);
			
			Vector3d offset = getElevatorOffset(kb);
			updateElevatorPos(offset);
			
			
			// Occupants get their final transform before performDischarge folds it into their
			// locations.
			updateOccupantLoc(offset);
			
			performDischarge(kb);
			break;
			
		
		}
	}
	
	
	private void updateLevelsInService(final KB kb) {
		double t = kb.getCurrentSimTime();
		
		// No map is allocated on ticks where nothing changes. Levels are collected first because
		// removing from d_outOfServiceLevels while iterating it throws
		// ConcurrentModificationException.
		Map<Integer, ElevatorLevel> moving = Collections.emptyMap();
		
		for (ElevatorLevel cl : d_outOfServiceLevels.values()) {
			if (cl.tFirstAvailable <= t) {
				// Must handle moving separately to not CME
				if (moving.isEmpty())
					moving = new LinkedHashMap<>();
				moving.put(cl.levelId, cl);
				
			}
		}
		
		
		if (!moving.isEmpty()) {
			d_outOfServiceLevels.keySet().removeAll(moving.keySet());
			d_inServiceLevels.putAll(moving);
		}
	}
	


	private void updateElevatorState(final KB kb) {
		double t = kb.getCurrentSimTime();
		double dt = Double.isNaN(d_tLastUpdate)? t : t - d_tLastUpdate; 
		d_tLastUpdate = t;
		
		switch (d_state) {
		case STATE_READY:
			break;
			
		case STATE_DISCHARGING:
			// back to ready once everyone has left the discharge node
			if (d_dischargeNode.getCurrentUsage().isEmpty()) {
				// The elevator is ready only after every occupant has left the discharge node.
				beginState(kb, STATE_READY);
			}
			
			break;
		case STATE_MOVING_TO_PICKUP:
			d_tRemPickup -= dt;
			
			if (d_tRemPickup <= 0)
				beginState(kb, STATE_PICKUP);
			else {
				updateElevatorPos( getElevatorOffset(kb) );

			}
			break;
		case STATE_PICKUP:
			
			// check detection close detect entered
			double tDetectEntered = detectOccEntered(kb);
			// A detection result of negative infinity leaves the close time unchanged, so
			// detection can only delay closing.
			d_tPickupClose = Math.max(d_tPickupClose, tDetectEntered + d_closeDelay);
			
			// check detection close on detect entering
			double tDetectEntering = detectOccEntering(kb);
			d_tPickupClose = Math.max(d_tPickupClose, tDetectEntering + d_closeDelay);
			
			
			// check pickup close time
			if (theUtil.ge(kb.getCurrentSimTime(), d_tPickupClose, 1e-6))
				beginState(kb, STATE_MOVING_TO_DISCHARGE);
			break;
			
		case STATE_MOVING_TO_DISCHARGE:
			d_tRemDischarge -= dt;
			
			if (d_tRemDischarge <= 0)
				beginState(kb, STATE_DISCHARGING);
			else {
				Vector3d offset = getElevatorOffset(kb);
				updateElevatorPos(offset);
				
				updateOccupantLoc(offset);
			}
			
			break;
		
			
		}
	}
	
	
	
	/**
	 * Time the last person entered the active pickup node
	 * @param kb
	 * @return
	 */
	private double detectOccEntered(final KB kb) {
		return d_activeLevel.pickupNode.getTimeLastPersonEntered();
	}
	/**
	 * Current time if an occupant is queued close to a door of the active pickup node, negative infinity otherwise
	 * @param kb
	 * @return
	 */
	private double detectOccEntering(final KB kb) {
		// No room left, nobody else can enter
		if (!d_activeLevel.pickupNode.hasRoomForOneMore(kb))
			return Double.NEGATIVE_INFINITY;
		
		// Check agent within reach
		for (WingedEdge we : d_activeLevel.pickupNode.getDoorEdges()) {
			// Self-loop edges and exits are ignored.
			if (we.getNode1() == we.getNode2() || we.isExit()) {
				continue;
			}
			
			DoorQueueEstimate dqe = kb.getPathEstimates().getQueue(we);
			if (dqe == null) {
				continue;
			}
			
			// is occ coming through it?
			DoorQueueEstimate.OccQueue oq = dqe.getQueue(we.getDir(d_activeLevel.pickupNode));
			// Only the head of the queue counts, and only within d_detectEnteringOccDist.
			if (oq.size() == 0 || oq.get(0).dist > d_detectEnteringOccDist)
				continue;
			
			// With reactive steering, skip queues whose begin index is set and not positive
			if (kb.getParams().reactive_steering) {
				int queueSortStart = oq.getQueueBegin();
				// A begin index of -1 means unset and is not skipped.
				if (queueSortStart != -1 && queueSortStart <= 0)
					continue;
			}
			
			
			return kb.getCurrentSimTime();
		}
		
		
		return Double.NEGATIVE_INFINITY;
	}


	///////////////////////////////////// INTERNALS //////////////////////////////////////////
	
	

	private Vector3d getElevatorOffset(KB kb) {
		// Offset from the discharge node to the pickup node. p scales it from 0 (at discharge) to
		// 1 (at pickup).
		Vector3d teleportOffset = getTeleportVector(d_dischargeNode, d_activeLevel.pickupNode); 
		
		double p = 0;
		
		switch (d_state) {
		case STATE_MOVING_TO_PICKUP:
			// Example: discharge closeTime 2, pickupTime 8 and openTime 3 give a total of 13. At 6
			// s elapsed, p = (6 - 2) / 8 = 0.5. p is 0 while the doors close and 1 while they
			// open.
			double tPickupElapsed = d_activeLevel.getPickupTimeTot(this) - Math.max(0, d_tRemPickup);
			double tPickupOpen = getDischargeLevel().closeTime;
			double tPickupClose = tPickupOpen + d_activeLevel.getPickupTime();
			
			if (tPickupElapsed > tPickupOpen && tPickupElapsed < tPickupClose)
				p = (tPickupElapsed - tPickupOpen) / d_activeLevel.getPickupTime();
			else if (tPickupElapsed >= tPickupClose)
				p = 1;
			
			
		
			break;
			
		case STATE_PICKUP:
			p = 1;
			break;
			
		case STATE_MOVING_TO_DISCHARGE:
			double tDischargeElapsed = d_activeLevel.getDischargeTimeTot(this) - Math.max(0, d_tRemDischarge);
			double tDischargeOpen = d_activeLevel.closeTime;
			double tDischargeClose = tDischargeOpen + d_activeLevel.getDischargeTime();
			
			if (tDischargeElapsed > tDischargeOpen && tDischargeElapsed < tDischargeClose)
				p = 1 - (tDischargeElapsed - tDischargeOpen) / d_activeLevel.getDischargeTime();
			else if (tDischargeElapsed <= tDischargeOpen)
				p = 1;
			
			break;
			
		case STATE_DISCHARGING:
			p = 0;
			break;
			
			
		}
		
		if (teleportOffset != null)
			return Util3D.scale(teleportOffset, p);
		else
			return d_dischargeNode.getAnimOffset();
	}

	private void updateElevatorPos(Vector3d p) {
		d_dischargeNode.setAnimationXform(p, d_dischargeNode.getAnimRot());
	}
	private void updateOccupantLoc(Vector3d p) {
		// keep .loc as is, set xform to current elevator offset
		p = Util3D.add(d_currentDischargeVector, p);
		// One matrix is shared by all occupants in the car.
		Matrix4d xform = Util.translateMat(p.x, p.y, p.z);
		
		
		for (OccAgent oa : d_activeLevel.pickupNode.getCurrentUsage()) {
			Occupant o = oa.getOcc();
			o.xform = xform;
		}
	}
	
	private void performDischarge(KB kb) {
		// Move all occupants in pickup node to discharge node
		
		ANode pickupNode = getActiveLevel().pickupNode;
		
		
		ANode dNode = getDischargeNode();
		
		
		// Iterates a copy so that moving occupants to another node does not alter the set being
		// looped over.
		for (OccAgent oa : new LinkedHashSet<>(pickupNode.getCurrentUsage())) {
			// apply pending transform to the location
			Occupant o = oa.getOcc();
			
			
			if (o.xform != null) {
				// The transform is folded into loc once and then cleared, so it is never applied
				// twice.
				o.loc = Util3D.xform(o.xform, o.loc);
				o.xform = null;
			}
				

			// The triangle is looked up only after loc holds the discharged position.
			o.tri = kb.getMesh().getTri(o.loc);
			
			
			
			oa.moveToNode(null, dNode, kb.getCurrentSimTime());
			

		}
	}
	

	private Vector3d getTeleportVector(ANode pickupNode, ANode dischargeNode) {
		AABox box1 = pickupNode.getGeometryBounds();
		AABox box2 = dischargeNode.getGeometryBounds();
		
		// Only the minimum corners are used, so boxes of different sizes are aligned at their min
		// corner.
		Vector3d r = new Vector3d(box2.getMin());
		r.sub(box1.getMin());
		
		return r;
	
	}

	
	
	

	@Override
	public String toString() {
		StringBuilder build = new StringBuilder("Elevator[");
	
		build.append(String.format("discharge=%s", d_dischargeNode.name));
		build.append(", ");
		
		build.append(String.format("openTime=%.1f", d_openTime));
		build.append(", ");
		
		

		build.append("activeLevel=" + d_activeLevel);
		build.append(", ");
		
		build.append("d_state=");
		switch (d_state) {
		case STATE_READY:
			build.append("READY");
			break;
		case STATE_MOVING_TO_PICKUP:
			build.append("MOVING TO PICKUP -> ");
			build.append(d_activeLevel);
			break;
		case STATE_PICKUP:
			build.append("PICKUP");
			break;
		case STATE_MOVING_TO_DISCHARGE:
			build.append("MOVING TO DISCHARGE");
			break;
		case STATE_DISCHARGING:
			build.append("DISCHARGING");
			break;
		default:
			build.append("???|");
			break;
		}
		build.append(", ");
		
		build.append("d_offset=" + d_dischargeNode.getAnimOffset());
		
	
		

		
		build.append("]");
		return build.toString();
	}
	
	

	
	private static class PrioritySorter implements Comparator<ElevatorLevel>, Serializable {

		private static final long serialVersionUID = 8286020726476684997L;
		private List<Integer> d_priorityFloors;

		
		
		public PrioritySorter(List<Integer> priorityFloors) {
			d_priorityFloors = priorityFloors;
		}

		
		@Override
		public int compare(ElevatorLevel o1, ElevatorLevel o2) {
			// first sort by list, then by z
			
			int i1 = d_priorityFloors.indexOf(o1.levelId);
			int i2 = d_priorityFloors.indexOf(o2.levelId);
			
			// Example: with priority list [5, 2], level 5 sorts before 2, and both sort before
			// unlisted levels. Unlisted levels sort by descending min z, highest first.
			if (i1 != -1 && i2 != -1)
				return i1 - i2;
			if (i1 != -1 && i2 == -1)
				return -1;
			if (i1 == -1 && i2 != -1)
				return 1;
			
			// if neither is in the list, sort by z
			return -Double.compare(o1.pickupNode.getGeometryBounds().getMinZ(),
					o2.pickupNode.getGeometryBounds().getMinZ());
		}

		
		
	}
	
	
	

	
	
}
