/* Stand-in for thunderheadeng.util.theTimer (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

/** A wall-clock stopwatch. */
public class theTimer {
	private long d_start;

	/** Starts timing now. */
	public theTimer() {
		reset();
	}

	/** Restarts timing now. */
	public void reset() {
		d_start = System.nanoTime();
	}

	/** Seconds since construction or the last reset. */
	public double curr() {
		return (System.nanoTime() - d_start) * 1e-9;
	}
}
