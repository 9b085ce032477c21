/*
 * Records speeds along an occupant's path as timestamped values and averages them over a trailing
 * window, weighting each value by how long it held. An agent's velocity is projected onto the unit
 * tangent of its seek curve, and that scalar goes to the inherited bounded history. canAddEntry
 * refuses a new entry when the speed is within 0.001 of the previous one, and combine then yields
 * the newest value rather than an average. getAverage integrates the resulting step function from
 * the window start to now, and the nested suite checks counts, spans and averages for empty,
 * under-filled, exactly filled and overfilled histories.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.util.theUtil;

/**
 * Time history of speeds along a path, with time-weighted averages.
 */
public class PathSpeedHistory extends ABoundedHistory<Double> {
	static final long serialVersionUID = 1L;

	public PathSpeedHistory(double maxTime, double rFreq) {
		super(maxTime, rFreq);
	}

	public PathSpeedHistory(int cap, double rFreq) {
		super(cap, rFreq);
	}

	/** Records an agent's ACTUAL scalar velocity along their seek curve */
	public void record(double now, OccAgent a, Vector3d vel) {
		// With no seek curve the zero vector is kept, so the recorded speed is 0. A tangent whose
		// squared length is at most 1e-6 is used as is, rather than being divided by a near-zero
		// length.
		Vector3d tan = GeomConstants.VEC3D_ZERO;
		IParametric3D hp = a.getSeekCurve();
		if (hp != null) {
			tan = hp.getTangent(0);
			double lenSq = tan.dot(tan);
			if (theUtil.gt0(lenSq, 1e-6))
				tan.scale(1 / Math.sqrt(lenSq));
		}
		record(now, tan, vel);
	}

	/** Records the speed of 'vel' along 'dir' */
	public void record(double now, Vector3d dir, Vector3d vel) {
		// The dot product is signed, so moving against 'dir' records a negative speed.
		record(now, vel.dot(dir));
	}

	@Override
	protected boolean canAddEntry(Entry<Double> prev, double now, Double val) {
		final double COMBINE_THRESH = .001;
		return !theUtil.eq(prev.val, val, COMBINE_THRESH);
	}

	/** We only care about the most recently recorded avg vel */
	@Override
	protected Double combine(final Double avg, final Double val) {
		return val;
	}

	public double getAverage(double now, final double trail) {
		if (isEmpty())
			return 0;
		// The loop starts at the entry found for the window start, and -1 falls back to the first
		// entry. t is the later of tMin and that entry's time, so a history shorter than the trail
		// is averaged over its own span. For example, with entries (0,1.0) and (1.5,2.0), now 3
		// and trail 2.25: t = 0.75, sum = 1.0*0.75 + 2.0*1.5 = 3.75, and the average is 3.75/2.25
		// ≈ 1.667.
		final double tMin = now - trail;
		int i = findEntry(tMin, true);
		if (i == -1)
			i = 0;
		final int n = getCount();
		double t = Math.max(getEntry(i).t, tMin), mTrail = now - t;
		double sum = 0;
		for (; i < n; i++) {
			Entry<Double> ei = getEntry(i);
			// Each value holds from its own time, or from the window start for the first entry,
			// until the next entry's time; the last value holds until now.
			double t0 = Math.max(ei.t, t), t1;
			if (i < n - 1)
				t1 = getEntry(i + 1).t;
			else
				t1 = now;
			assert t1 >= t0;
			sum += ei.val * (t1 - t0);
		}
		return sum / mTrail;
	}

	public static class TestSuite {
		private static void checkSpeed(PathSpeedHistory rh, double now, double trail, double expAvgSpeed) {
			Assert.assertEquals(expAvgSpeed, rh.getAverage(now, trail), 1e-6);
		}

		@Test
		public void testEmpty() {
			PathSpeedHistory rh = new PathSpeedHistory(6, 2);
			Assert.assertEquals(0, rh.getCount());
			Assert.assertTrue(Double.isNaN(rh.getTMin()));
			Assert.assertEquals(0.0, rh.getTLength(3), 0);
			checkSpeed(rh, (3.0), 3, 0.0);
		}

		@Test
		public void testUnderfilled() {
			PathSpeedHistory rh = new PathSpeedHistory(6, 2);
			rh.record(0, 1.0);
			rh.record(0.5, 1.0);
			rh.record(1, 1.0);
			rh.record(1.5, 2.0);
			Assert.assertEquals(2, rh.getCount());
			Assert.assertEquals(0, rh.getTMin(), 0);
			Assert.assertEquals(3.0, rh.getTLength(3), 0);
			checkSpeed(rh, 3.0, 3.0, 1.5);
			checkSpeed(rh, 3, 0.5, 2.0);
			checkSpeed(rh, 3, 2.25, 1.666666666666667);
			checkSpeed(rh, 1.5, 1.5, 1);
		}

		@Test
		public void testExactlyFilled() {
			PathSpeedHistory rh = new PathSpeedHistory(5, 2);
			rh.record(0, 1.0);
			rh.record(0.5, 1.0);
			rh.record(1, 1.0);
			rh.record(1.5, 2.0);
			rh.record(2.0, -1.0);
			rh.record(2.5, 2.0);
			rh.record(3.0, 7.0);
			Assert.assertEquals(5, rh.getCount());
			Assert.assertEquals(0, rh.getTMin(), 0);
			Assert.assertEquals(2.5, rh.getTLength(2.5), 0);
			checkSpeed(rh, 3.0, 3.0, 1.0);
			checkSpeed(rh, 3, 0.5, 2.0);
			checkSpeed(rh, 3, 2.25, 1.0);
		}

		@Test
		public void testOverfilled() {
			PathSpeedHistory rh = new PathSpeedHistory(5, 2);
			rh.record(0, 1.0);
			rh.record(0.5, 1.0);
			rh.record(1, 1.0);
			rh.record(1.5, 2.0);
			rh.record(2.0, -1.0);
			rh.record(2.5, 2.0);
			rh.record(3.0, 1.0);
			rh.record(3.5, -0.25);
			Assert.assertEquals(5, rh.getCount());
			Assert.assertEquals(1.5, rh.getTMin(), 0);
			Assert.assertEquals(2., rh.getTLength(3.5), 0);
			checkSpeed(rh, 3.5, 3.5, 1.0);
			checkSpeed(rh, 4, 4.0, 0.75);
			checkSpeed(rh, 4, 0.5, -.25);
			checkSpeed(rh, 4, 1.0, 0.375);
			checkSpeed(rh, 4, 1.25, 0.7);
			checkSpeed(rh, 4, 0.75, 0.1666666666667);
			checkSpeed(rh, 4, 2.25, 0.611111111);
		}

		@Test
		public void testSporadicRecords() {
			PathSpeedHistory rh = new PathSpeedHistory(6, 2);
			rh.record(0.125, 0.75);
			rh.record(0.126, 1.0);
			rh.record(1.0, 0.3);
			rh.record(1.25, 0.5);
			rh.record(1.3, -0.25);
			rh.record(1.4, -0.25);// No change
			rh.record(5.0, 2.0);
			Assert.assertEquals(3, rh.getCount());
			Assert.assertEquals(5.375, rh.getTLength(5.5), 0);
			Assert.assertEquals(0.125, rh.getTMin(), 0);
			checkSpeed(rh, 5.5, 0.5, 2.0);
		}
	}
}
