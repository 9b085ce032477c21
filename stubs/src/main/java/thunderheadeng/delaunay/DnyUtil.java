/* Stand-in for thunderheadeng.delaunay.DnyUtil (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.delaunay;

import java.util.List;

import javax.vecmath.Point2d;

/** Searches in a triangulation laid out as in {@link TriangulatorInfo}. */
public final class DnyUtil {
	private DnyUtil() {
	}

	/** The triangle a search found. */
	public static class FindResult {
		public final int tri;

		public FindResult(int tri) {
			this.tri = tri;
		}
	}

	/**
	 * The triangle holding q (boundary included), or null when q is outside all triangles. Walks
	 * from startTri (any invalid index: from triangle 0) towards q across the edges q lies beyond;
	 * if the walk leaves the mesh or runs too long, every triangle is checked.
	 */
	public static FindResult findTriangle(List<Point2d> pts, int[] tris, int[] adj, Point2d q, int startTri) {
		int n = tris.length / 3;
		if (n == 0)
			return null;
		int t = (startTri >= 0 && startTri < n) ? startTri : 0;
		for (int steps = 0; steps <= n; steps++) {
			int next = -2;
			for (int i = 0; i < 3; i++) {
				Point2d a = pts.get(tris[3 * t + i]), b = pts.get(tris[3 * t + (i + 1) % 3]);
				if (GeomTests.orient2d(a.x, a.y, b.x, b.y, q.x, q.y) < 0) {
					next = adj[3 * t + i];
					break;
				}
			}
			if (next == -2)
				return new FindResult(t);
			if (next < 0)
				break;
			t = next;
		}
		for (int k = 0; k < n; k++)
			if (contains(pts, tris, k, q))
				return new FindResult(k);
		return null;
	}

	private static boolean contains(List<Point2d> pts, int[] tris, int t, Point2d q) {
		Point2d a = pts.get(tris[3 * t]), b = pts.get(tris[3 * t + 1]), c = pts.get(tris[3 * t + 2]);
		double o1 = GeomTests.orient2d(a.x, a.y, b.x, b.y, q.x, q.y);
		double o2 = GeomTests.orient2d(b.x, b.y, c.x, c.y, q.x, q.y);
		double o3 = GeomTests.orient2d(c.x, c.y, a.x, a.y, q.x, q.y);
		return (o1 >= 0 && o2 >= 0 && o3 >= 0) || (o1 <= 0 && o2 <= 0 && o3 <= 0);
	}
}
