package inferno.data2;

import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * Class describing 'priority' values of {@link Occupant}s. The integral part of a value is its level; the
 * fractional part is a scale set by {@link #init(int, double)}. One can compare 'double priority' values
 * as if they were strict ints using these methods.
 */
public class OccPriority {
	/**
	 * Level Integer.MAX_VALUE with the largest unraised scale.
	 */
	public static double HIGHEST = init(Integer.MAX_VALUE, 1.0);

	public static double init(int level, double scale) {
		// Scale 1 is nudged below .5 so the value stays in the unraised lower half of its level.
		// init(2, 1.0) = 2.4999999995, which lower() leaves unchanged and raise() takes to
		// 2.9999999995.
		if (scale == 1)
			scale -= 1e-9;
		// Values in [level, level + .5) are unraised. For example init(3, .4) = 3.2.
		return level + scale * .5;
	}

	/**
	 * Compares the 'level' values of two priorities using the {@link #init(int, double)} encoding.
	 * 
	 * @return -
	 *         <ul>
	 *         <li>(+) if level of a < level of b
	 *         <li>(-) if level of a > level of b
	 *         </ul>
	 */
	public static int compareLevels(double a, double b) {
		return getLevel(b) - getLevel(a);
	}

	/**
	 * Compares two priorities of the {@link #init(int, double)} format. Values of different levels compare as
	 * {@link #compareLevels(double, double)}. At the same level, if exactly one value is raised (differs from
	 * its {@link #lower(double)}), the raised side's filter is applied to the other occupant.
	 * 
	 * @return -
	 *         <ul>
	 *         <li>(+) if b ranks above a
	 *         <li>(-) if a ranks above b
	 *         <li>(0) otherwise
	 *         </ul>
	 */
	public static int compare(OccAgent a, double aPri, Predicate<OccAgent> aRaisedF, OccAgent b, double bPri,
			Predicate<OccAgent> bRaisedF) {
		final int aLvl = getLevel(aPri), bLvl = getLevel(bPri);
		if (aLvl != bLvl)
			return bLvl - aLvl;
		// A value is raised when it lies in the upper half of its level.
		final boolean aRaised = lower(aPri) != aPri, bRaised = lower(bPri) != bPri;
		if (aRaised == bRaised)
			return 0;
		else if (!aRaised)
			return bRaisedF.test(a) ? 1 : 0;
		else
			return aRaisedF.test(b) ? -1 : 0;
	}

	private static <T> boolean contains(T[] as, T a) {
		// Matches by reference, not by equals().
		for (T o : as)
			if (o == a)
				return true;
		return false;
	}

	/**
	 * @see #init(int, double)
	 * @return -
	 *         <ul>
	 *         <li>(+) if a < b
	 *         <li>(-) if a > b
	 *         </ul>
	 */
	public static int compareStrict(double a, double b) {
		// Fractions count too, so 3.2 and 3.7 differ. A NaN difference casts to 0.
		return (int) Math.signum(b - a);
	}

	public static double raise(double priority) {
		// Adds .5 only if the result stays below the next level. 3.2 becomes 3.7, and 3.7 stays
		// 3.7.
		double next = Math.floor(priority) + 1;
		double raised = priority + .5;
		return (raised < next) ? raised : priority;
	}

	/**
	 * @return A new priority value in the {@link #init(int, double)} format, with the same level but lowest
	 *         scale. Idempotent.
	 */
	public static double lower(double priority) {
		double minor = Math.floor(priority);
		double lowered = priority - .5;
		return (lowered >= minor) ? lowered : priority;
	}

	public static int getLevel(double a) {
		// Truncates toward zero, whereas raise and lower use Math.floor; for -0.5 the level is 0
		// but the floor is -1.
		return (int) a;
	}

	/**
	 * @return A value on [0,1) corresponding to a's {@link #init(int, double)} scale portion.
	 */
	public static double getScale(double a) {
		a = lower(a);
		// Doubling undoes the .5 factor of init. getScale(3.7) = (3.2 - 3) * 2 = 0.4.
		return (a - Math.floor(a)) * 2;
	}

	public static boolean isLocallyHighest(double priority) {
		// Also true for values already in the raised half.
		return raise(priority) == priority;
	}
}
