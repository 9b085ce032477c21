/*
 * Runs elevator dispatch for the simulation on each step. update(kb) first advances every
 * elevator, then hands pending hall calls to idle elevators or reroutes those already heading to a
 * pickup, and finally clears the call flags on every level of every elevator. Elevators are
 * grouped in a map: the null key holds ungrouped elevators, and each call to linkElevators adds a
 * new group. Each ungrouped elevator considers only its own in-service levels. Members of a group
 * consider the union of all members' in-service levels. In both cases levels are ranked by the
 * elevator's own floor sorter.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

public class ElevatorControl implements Serializable
{
	private static final long serialVersionUID = 492666562082182514L;
	
	private List<Elevator> d_elevators;
	/**
	 * Keys are the null entry plus KeyObj instances that compare by identity, so every group has a
	 * distinct key; LinkedHashMap iteration is insertion order, which is the order update
	 * dispatches groups.
	 */
	private Map<Serializable, Set<Elevator>> d_elevatorLinkedSets;
	
	public ElevatorControl()
	{
		d_elevators = new ArrayList<Elevator>();
		d_elevatorLinkedSets = new LinkedHashMap<Serializable, Set<Elevator>>();
		// The null entry must exist before addElevator or linkElevators run, since both call
		// get(null) without a check.
		d_elevatorLinkedSets.put(null, new LinkedHashSet<Elevator>());
	}
	
	public void init(KB kb)
	{
		for (Elevator e: d_elevators)
		{
			e.init(kb);
		}
	}

	/** Link the given set of elevators so that together they redirect to the nearest
	 * pickup floor */
	public void linkElevators(Collection<Elevator> elevators)
	{
		// This only takes the elevators out of the ungrouped set; an elevator already in another
		// linked group also stays in that group.
		d_elevatorLinkedSets.get(null).removeAll(elevators);
		LinkedHashSet<Elevator> linkedSet = new LinkedHashSet<Elevator>(elevators);
		// A fresh key per call means linking the same elevators twice yields two separate groups.
		d_elevatorLinkedSets.put(new KeyObj(), linkedSet);
	}
	
	public Collection<Set<Elevator>> getLinkedElevators()
	{
		// Skips the ungrouped entry and any group of one; the list holds the map's own sets rather
		// than copies.
		List<Set<Elevator>> linkedList = new ArrayList<Set<Elevator>>(d_elevatorLinkedSets.size());
		for (Map.Entry<Serializable, Set<Elevator>> entry : d_elevatorLinkedSets.entrySet())
		{
			if (entry.getKey() == null)
				continue;
			
			if (entry.getValue().size() > 1)
				linkedList.add(entry.getValue());
		}
		return linkedList;
	}
	
	public void addElevator(Elevator e)
	{
		d_elevatorLinkedSets.get(null).add(e);
		d_elevators.add(e);
	}
	
	public Elevator getElevator(int num)
	{
		// Indexes follow addElevator order; an out-of-range index throws
		// IndexOutOfBoundsException.
		return d_elevators.get(num);
	}
	
	public List<Elevator> getElevators()
	{
		return Collections.unmodifiableList(d_elevators);
	}
	
	public void update(KB kb)
	{
		// update all elevators
		for (Elevator e : d_elevators)
			e.update(kb);
		
		// process hall calls
		for (Serializable key : d_elevatorLinkedSets.keySet())
		{
			if (key == null)
			{
				// this elevator was not linked
				for (Elevator elevator : d_elevatorLinkedSets.get(key))
					processHallCallsIndividual(kb, elevator);
			}
			else // linked up elevators
				processHallCallsLinked(kb, d_elevatorLinkedSets.get(key));
		}
		
		// Runs only after every group has been dispatched, so all groups see the same call flags
		// within a step.
		for (Elevator elevator : d_elevators)
			clearCallStates(elevator);
	}
	
	private void processHallCallsIndividual(KB kb, Elevator elevator)
	{
		int state = elevator.getState();
		// Only READY and MOVING_TO_PICKUP elevators are dispatched; any other state is left
		// untouched.
		if (state == Elevator.STATE_READY) // idle
		{
			ElevatorLevel pickupLevel = getTopPriorityHallCall(elevator, elevator.getInServiceLevels());
			if (pickupLevel != null)
				elevator.beginPickup(kb, pickupLevel.levelId);
		}
		else if (state == Elevator.STATE_MOVING_TO_PICKUP) // moving to pickup
		{
			ElevatorLevel newPickupLevel = shouldRerouteTo(elevator, elevator.getInServiceLevels());
			if (newPickupLevel != null)
				elevator.changePickupTo(kb, newPickupLevel.levelId);
		}
	}
	
	// moving to pickup should not have an opened or opening door
	// have not passed the best planned pickup level
	// have not passed any active pickup level that falls between our current position and it
	private ElevatorLevel shouldRerouteTo(Elevator elevator, Collection<ElevatorLevel> levels)
	{
		assert elevator.getState() == Elevator.STATE_MOVING_TO_PICKUP;
		if (elevator.isOpeningForPickup())
			return null;
		
		// Point along the trip from the discharge node to the active pickup, at the fraction
		// getPickupProgress gives; for example currPos z=0, pickup z=10, progress 0.3 gives
		// targetPos z=3.
		Point3d currPos = elevator.getDischargeNode().getGeometryBounds().getMin();

		Point3d targetPos = new Point3d(elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin());
		targetPos.sub(currPos);
		targetPos.scale(elevator.getPickupProgress());
		targetPos.add(currPos);
		
		List<ElevatorLevel> sortedLevels = new ArrayList<ElevatorLevel>(levels);
		Collections.sort(sortedLevels, elevator.getFloorSorter());
		
		// Candidates are only levels the floor sorter ranks ahead of the active level, because the
		// loop stops there.
		for (ElevatorLevel l : sortedLevels)
		{
			if (l == elevator.getActiveLevel())
				break;
			
			if (!l.isHallCallActive() || !elevator.isLevelInService(l.levelId))
				continue;
			
			Point3d levelPos = l.pickupNode.getGeometryBounds().getMin();
			double distSq = currPos.distanceSquared(targetPos);
			double distSqBetween = targetPos.distanceSquared(levelPos);
			double distSqTotal = currPos.distanceSquared(levelPos);
			// A level qualifies if it lies further along than the travelled point and nearer to
			// that point than to the start; with curr 0, target 3: level 5 gives 9<25 and 4<25 so
			// reroute, level 2 gives 9<4 false, level -5 gives 64<25 false.
			if (distSq < distSqTotal && distSqBetween < distSqTotal)
				return l;
		}
		
		return null;
	}
	
	private void processHallCallsLinked(KB kb, Set<Elevator> elevatorSet)
	{
		// collect all levels in service
		Collection<ElevatorLevel> levelsInService = new LinkedHashSet<ElevatorLevel>();
		for (Elevator elevator : elevatorSet)
			levelsInService.addAll(elevator.getInServiceLevels());
		
		for (Elevator elevator : elevatorSet)
		{
			int state = elevator.getState();
			if (state == Elevator.STATE_READY) // idle: set pickup mission to the top priority floor with pending call
			{
				// Each member still filters by its own isLevelInService; nothing here marks a call
				// as taken, so several idle members can pick the same level in one step.
				ElevatorLevel pickupLevel = getTopPriorityHallCall(elevator, levelsInService);
				if (pickupLevel != null)
					elevator.beginPickup(kb, pickupLevel.levelId);
			}
			else if (state == Elevator.STATE_MOVING_TO_PICKUP) // if this elevator has a mission, higher priority calls it might need to take
			{
				ElevatorLevel newPickupLevel = shouldRerouteTo(elevator, levelsInService);
				if (newPickupLevel != null)
					elevator.changePickupTo(kb, newPickupLevel.levelId);
			}
		}
	}
	
	/**
	 * Returns the first level in sorter order with an active call that this elevator serves, or
	 * null if none qualifies or levels is empty.
	 */
	private ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> levels)
	{
		List<ElevatorLevel> sortedLevels = new ArrayList<ElevatorLevel>(levels);
		Collections.sort(sortedLevels, elevator.getFloorSorter());
		
		for (ElevatorLevel l : sortedLevels)
		{
			if (l.isHallCallActive() && elevator.isLevelInService(l.levelId))
				return l;
		}
		
		return null;
	}
	
	private void clearCallStates(Elevator elevator)
	{
		for (ElevatorLevel l : elevator.getInServiceLevels())
			l.clearCall();
		
		for (ElevatorLevel l : elevator.getOutServiceLevels())
			l.clearCall();
	}
	
	public Elevator findElevator(ElevatorLevel l)
	{
		// Linear search; returns the first elevator that has a level with this id, or null.
		for (Elevator e : d_elevators)
		{
			if (e.getLevel(l.levelId) != null)
				return e;
		}
		
		return null;
	}

	/**
	 * Built on the first call and not rebuilt afterwards, so elevators or levels added later are
	 * absent from it.
	 */
	private Collection<ANode> memo_getAllElevatorRooms = null;
	public synchronized Collection<ANode> getAllElevatorRooms()
	{
		if (memo_getAllElevatorRooms == null)
		{
			memo_getAllElevatorRooms = new ArrayDeque<ANode>();
			for (Elevator e : d_elevators)
			{
				for (ElevatorLevel lvl : e.getLevels())
					memo_getAllElevatorRooms.add(lvl.pickupNode);
			}
		}
		
		return memo_getAllElevatorRooms;
	}
	
	/**
	 * Has no equals or hashCode, so every instance is a distinct map key, including after
	 * deserialization.
	 */
	private static class KeyObj implements Serializable
	{
		private static final long serialVersionUID = 3316529401959403292L;
	}

}
