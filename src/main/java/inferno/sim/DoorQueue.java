package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.OccPriority;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Represents a queue for a door node
 *
 */
public class DoorQueue implements Serializable {
	static final long serialVersionUID = 1;

	private Param d_params;

	/** Effective width of door */
	private double d_effWidth;

	private IDoorFlowrate d_flowrate;
	private ANode d_node;
	private ANode d_r1;
	private ANode d_r2;
	private final NavigableSet<EnqueuedOcc> d_queue1;
	private final NavigableSet<EnqueuedOcc> d_queue2;
	private final UsageHistory d_r1Usage;
	private final UsageHistory d_r2Usage;
	private int d_autonumCounter;
	private double d_tPrevRelease;
	private DoorDir d_prevDir;

	/** Used when a non-finite flowrate meets a neighbouring node with an occupancy limit */
	private static final IDoorFlowrate s_largeFlowrate = new IDoorFlowrate.Fixed(Double.MAX_VALUE);

	public DoorQueue(Param params, ANode node, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth) {
		// Only a fixed per-door flowrate is accepted here; null means the KB default is used
		// instead.
		assert (flowrate == null || (flowrate instanceof IDoorFlowrate.Fixed));

		this.d_params = params;
		d_flowrate = flowrate;
		this.d_node = node;
		this.d_r1 = r1;
		this.d_r2 = r2;
		this.d_effWidth = effWidth;

		d_autonumCounter = 0;
		// Starting at negative infinity makes the first release time also negative infinity, so
		// the first head always leaves on the first update; exit() then clamps its release time to
		// its enqueue time.
		d_tPrevRelease = Double.NEGATIVE_INFINITY;
		d_prevDir = null;

		d_queue1 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
		d_queue2 = new TreeSet<>(EnqueuedOccComparer.INSTANCE);
		d_r1Usage = new UsageHistory();
		d_r2Usage = new UsageHistory();
	}

	public double getEffWidth() {
		return d_effWidth;
	}

	/** @return the flowrate param object, null if using default */
	public IDoorFlowrate getFlowrate() {
		return d_flowrate;
	}

	/** @return the flowrate param (also takes into account default and large flowrate for occ limits) */
	public IDoorFlowrate getFinalFlowrate(KB kb) {
		IDoorFlowrate flowrate = (d_flowrate == null ? kb.getDefaultFlowrate() : d_flowrate);

		// A non-finite rate next to an occupancy-limited node is replaced by a huge finite rate,
		// so the door becomes queueable and the room checks in updateQueue apply.
		if (flowrate.isFinite(kb) == false && ((d_r1 != null && d_r1.hasOccLimit()) || (d_r2 != null && d_r2.hasOccLimit()))) {
			flowrate = s_largeFlowrate;
		}

		return flowrate;
	}

	/** get the max flowrate of door, in persons/s */
	public double getMaxFlowrate(KB kb, DoorDir dir) {
		return getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);
	}

	/** get the a "nominal" flowrate of door, in persons/s  */
	public double getNominalFlowrate(KB kb, DoorDir dir) {
		double maxRate = getMaxFlowrate(kb, dir);
		final double NOM_FLOWRATE_PER_M = 1.32;
		// Example: a 0.9 m effective width gives 0.9 * 1.32 = 1.188 persons/s, unless the max rate
		// is lower.
		return Math.min(d_effWidth * NOM_FLOWRATE_PER_M, maxRate);
	}

	public boolean isQueueable(KB kb, DoorDir dir) {
		return getFinalFlowrate(kb).isFinite(kb);
	}

	public ANode getR1() {	return d_r1; }
	public ANode getR2() {	return d_r2; }

	/** get dt to release agent */
	private double getReleaseDT(KB kb, DoorDir dir) {
		double maxRate = getFinalFlowrate(kb).getMaxFlowrate(kb, this, dir);

		// A max rate of 0 gives a spacing of 0 instead of dividing by zero; otherwise, for
		// example, 2 persons/s gives 0.5 s between releases.
		return maxRate == 0 ? 0.0 : 1 / maxRate;
	}

	public boolean isExitDoor() {
		return (d_r1 == null || d_r2 == null);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("Door Queue[");

		sb.append("name=" + d_node.name);
		sb.append(", size=" + size());
		sb.append("]");

		return sb.toString();
	}

	public ANode getNode() {
		return d_node;
	}

	/** get current size of queue */
	public int size() {
		return d_queue1.size() + d_queue2.size();
	}

	/**
	 * POSITIVE leads from r2 into r1. A null destination means the door is an exit.
	 */
	public ANode dest(DoorDir dir) {
		switch(dir) {
		case POSITIVE:
			return d_r1;
		case NEGATIVE:
			return d_r2;
		default:
			assert (false);
		}
		return null;
	}

	public ANode src(DoorDir dir) {
		switch(dir) {
		case POSITIVE:
			return d_r2;
		case NEGATIVE:
			return d_r1;
		default:
			assert (false);
		}
		return null;
	}

	public DoorDir getDir(ANode dest) {
		// Any node other than r1, null included, maps to NEGATIVE.
		return (dest == d_r1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE);
	}

	private NavigableSet<EnqueuedOcc> getQueue(DoorDir dir) {
		switch(dir) {
		case POSITIVE:
			return d_queue1;
		case NEGATIVE:
			return d_queue2;
		default:
			assert (false);
		}
		return null;
	}

	public UsageHistory getUsage(DoorDir dir) {
		switch(dir) {
		case POSITIVE:
			return d_r1Usage;
		case NEGATIVE:
			return d_r2Usage;
		default:
			assert (false);
		}
		return null;
	}

	/** Moves occ through the door without queueing, optionally counting the usage */
	public void passThrough(double time, OccAgent occ, DoorDir dir, boolean countUsage) {
		d_node.passThrough(occ, time);

		occ.moveToNode(this, dest(dir), time);

		if (countUsage) {
			getUsage(dir).increment();
		}
	}

	/** Puts occ into the queue for the given direction */
	public synchronized Object enter(KB kb, OccAgent occ, double time, DoorDir dir) {
		EnqueuedOcc enqueued = new EnqueuedOcc(occ, time, dir);
		getQueue(dir).add(enqueued);

		occ.enterQueue(this, dir, kb.getCurrentSimTime());

		return occ;
	}

	/** Enters the door node again and then the queue */
	public synchronized void reEnter(KB kb, OccAgent occ, double time, DoorDir dir) {
		getNode().enter(occ, time);
		enter(kb, occ, time, dir);
	}

	/** Sends every agent in the queue back the way it came */
	private void exitToPrev(KB kb, double time, NavigableSet<EnqueuedOcc> queue) {
		if (queue.isEmpty()) {
			return;
		}

		// clone queue because it'll be modified
		for (EnqueuedOcc occ : new ArrayList<>(queue)) {
			exit(kb, occ, occ.dir.opposite(), time);
		}
	}

	/** @return true if occ should be released before the other occ */
	private boolean isNext(EnqueuedOcc occ, EnqueuedOcc other) {
		assert (occ != null || other != null);

		if (occ == null) {
			return false;
		}

		if (other == null) {
			return true;
		}

		// alternate directions once the door has been used
		if (d_prevDir != null) {
			// Once any agent has passed, the two directions take turns whenever both queues have a
			// head, regardless of arrival time.
			return (occ.dir != d_prevDir);
		}

		return (EnqueuedOccComparer.INSTANCE.compare(occ, other) < 0);
	}


	/**
	 * Update the door queue--exiting agents if possible
	 *
	 * @param kb
	 * @param deltaT
	 * @return true if queue is empty
	 */
	public boolean updateQueue(KB kb, double deltaT) {
		if (d_queue1.isEmpty() && d_queue2.isEmpty()) {
			return true;
		}

		final double tLimit = kb.getCurrentSimTime() + deltaT;

		if (d_node.isClosed()) {
			// (needed for close event)
			exitToPrev(kb, tLimit, d_queue1);
			exitToPrev(kb, tLimit, d_queue2);
			// Resets the turn-taking so the next opening starts again from arrival order.
			d_prevDir = null;
			return true;
		}

		final EnqueuedOcc next1 = (d_queue1.isEmpty() == false ? d_queue1.first() : null);
		final EnqueuedOcc next2 = (d_queue2.isEmpty() == false ? d_queue2.first() : null);
		final EnqueuedOcc next = (isNext(next1, next2) ? next1 : next2);
		final EnqueuedOcc other = (next == next1 ? next2 : next1);

		assert (next != null);

		// With heads waiting in both directions, the slower of the two spacings is used.
		double releaseDT =
				(next1 != null && next2 != null ?
						Math.max(getReleaseDT(kb, next1.dir), getReleaseDT(kb, next2.dir))
							:
						getReleaseDT(kb, next.dir));

		double tRelease = d_tPrevRelease + releaseDT;

		// At most one release, or one swapped pair, happens per call.
		if (tRelease > tLimit) {
			return true;
		}

		final ANode dest = dest(next.dir);
		final ANode src = src(next.dir);

		// When dest and src are the same node, no room check is made.
		if (dest != null && dest != src && dest.hasRoomForOneMore(kb) == false) {
			// destination is full: without anyone coming the other way, send the queue back
			if (other == null) {
				exitToPrev(kb, tLimit, getQueue(next.dir));
				return true;
			}

			// release both heads together so they can swap places
			double tRelease2 = d_tPrevRelease + 2 * releaseDT;
			if (tRelease2 < tLimit) {
				d_tPrevRelease  = Math.max(exit(kb, next, next.dir, tRelease2), exit(kb, other, other.dir, tRelease2));
			}
			else {
				return true;
			}
		}
		else {
			d_tPrevRelease = exit(kb, next, next.dir, tRelease);
		}

		return (d_queue1.isEmpty() && d_queue2.isEmpty());
	}

	private double exit(KB kb, EnqueuedOcc occ, DoorDir dir, double time) {
		// Removes from the queue of the agent's own direction, which differs from dir when
		// exitToPrev sends it back.
		getQueue(occ.dir).remove(occ);

		final DoorDir occDir = occ.dir;

		final OccAgent agent = occ.occ;
		final ANode src = src(occDir);
		final ANode dest = dest(dir);

		if (dest != null) {
			assert (src != null);
			src.willExit(agent.getOcc());
			dest.willEnter(agent.getOcc());
		}

		// only count usage when the agent actually passes in its direction
		if (occDir == dir) {
			getUsage(occDir).increment();
			d_prevDir = occDir;
		}

		// An agent is never released earlier than the time it was enqueued.
		double tRelease = Math.max(occ.t, time);

		agent.exitQueue(kb, this, dest, tRelease);

		return tRelease;
	}

	//
	// privates
	//

	private static class EnqueuedOccComparer implements Serializable, Comparator<EnqueuedOcc> {
		static final long serialVersionUID = 1;

		public static final EnqueuedOccComparer INSTANCE = new EnqueuedOccComparer();

		@Override
		public int compare(EnqueuedOcc o1, EnqueuedOcc o2) {
			// are they same?
			if (o1 == o2) {
				return 0;
			}
			// The same agent must never be queued twice in one set.
			assert (o1.occ != o2.occ);

			// first FCFS
			if (o1.t != o2.t) {
				return Double.compare(o1.t, o2.t);
			}

			// If time is same, compare priority
			int c = OccPriority.compareStrict(o1.occ.getOcc().priority, o2.occ.getOcc().priority);
			if (c != 0) {
				return c;
			}

			// The id tie-break keeps distinct agents from comparing equal, so the TreeSet never
			// drops one of them.
			return o1.occ.getOcc().id - o2.occ.getOcc().id;
		}
	}

	/** An agent in the queue together with the time at which it was enqueued */
	private static class EnqueuedOcc implements Serializable {
		static final long serialVersionUID = 1;

		public final OccAgent occ;
		public final double t;
		/** The direction in which agent is trying to move via the door */
		public final DoorDir dir;

		public EnqueuedOcc(OccAgent occ, double t, DoorDir dir) {
			this.occ = occ;
			this.t = t;
			this.dir = dir;
		}

		public boolean equals(Object o) {
			return (o == this
					|| (o instanceof EnqueuedOcc
							&& ((EnqueuedOcc)o).occ == occ
							&& ((EnqueuedOcc)o).t == t
							&& ((EnqueuedOcc)o).dir == dir));
		}

	}

	/** Records the number of people who've passed through the door in a direction. */
	public static class UsageHistory implements Serializable {
		static final long serialVersionUID = 1;

		private int count;

		public UsageHistory() { }

		public synchronized void increment() {
			count++;
		}

		public int get() {
			return count;
		}
	}
}
