/* Stand-in for thunderheadeng.util.theUtil (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;
import java.util.function.Predicate;

/** Static helpers: comparisons with a tolerance, null-safe equality and hashing, collection conversions. */
public final class theUtil {
	private theUtil() {
	}

	/** |a-b| <= eps (equal infinities are equal). */
	public static boolean eq(double a, double b, double eps) {
		return a == b || Math.abs(a - b) <= eps;
	}

	public static boolean eq0(double a, double eps) {
		return Math.abs(a) <= eps;
	}

	/** a < b by more than eps. */
	public static boolean lt(double a, double b, double eps) {
		return a < b - eps;
	}

	/** a <= b within eps. */
	public static boolean le(double a, double b, double eps) {
		return a <= b + eps;
	}

	/** a > b by more than eps. */
	public static boolean gt(double a, double b, double eps) {
		return a > b + eps;
	}

	/** a >= b within eps. */
	public static boolean ge(double a, double b, double eps) {
		return a >= b - eps;
	}

	public static boolean lt0(double a, double eps) {
		return a < -eps;
	}

	public static boolean le0(double a, double eps) {
		return a <= eps;
	}

	public static boolean gt0(double a, double eps) {
		return a > eps;
	}

	public static boolean ge0(double a, double eps) {
		return a >= -eps;
	}

	/** 0 when a and b are equal within eps, otherwise as {@link Double#compare}. */
	public static int compare(double a, double b, double eps) {
		return eq(a, b, eps) ? 0 : Double.compare(a, b);
	}

	/** Null-safe equals. */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static int hashCode(double d) {
		return Double.hashCode(d);
	}

	/** The object's hash code, 0 for null. */
	public static int hashCode(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/** A new list of the elements that pass the filter, in the collection's order. */
	public static <T> Collection<T> filter(Collection<? extends T> c, Predicate<? super T> filter) {
		ArrayList<T> out = new ArrayList<T>();
		for (T t : c) {
			if (filter.test(t)) {
				out.add(t);
			}
		}
		return out;
	}

	/** The elements in a new array of the given component type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> cls) {
		return c.toArray((T[]) Array.newInstance(cls, c.size()));
	}

	public static double[] toDoubleArray(Collection<Double> c) {
		double[] out = new double[c.size()];
		int i = 0;
		for (Double d : c) {
			out[i++] = d;
		}
		return out;
	}

	public static int[] toIntArray(Collection<Integer> c) {
		int[] out = new int[c.size()];
		int i = 0;
		for (Integer v : c) {
			out[i++] = v;
		}
		return out;
	}

	/** A colour component held as a signed byte value (-128..127) to 0..1. */
	public static float toCCf(float v) {
		return (v < 0 ? v + 256f : v) / 255f;
	}

	/** A seed for a new random generator, drawn from the given one. */
	public static long randomSeed(Random r) {
		return r.nextLong();
	}

	/** Linear interpolation: a at t=0, b at t=1. */
	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}
}
