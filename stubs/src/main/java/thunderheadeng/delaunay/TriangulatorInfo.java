/* Stand-in for thunderheadeng.delaunay.TriangulatorInfo (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/**
 * A triangulation: {@link #points} one per input point in input order; {@link #triangles} three
 * point indices per triangle, counter-clockwise; {@link #adjTris} three per triangle, entry 3t+i
 * being the triangle across the edge from corner i to corner i+1 (mod 3), or -1 on the boundary.
 */
public class TriangulatorInfo {
	public Point2d[] points;
	public int[] triangles;
	public int[] adjTris;
}
