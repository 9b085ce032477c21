/* Stand-in for thunderheadeng.delaunay.VoronoiInfo (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.delaunay;

import javax.vecmath.Point2d;

/**
 * A Voronoi diagram: {@link #points} the cell corners; {@link #polys} one cell per input point in
 * input order, each the indices of its corners in order round the cell (empty if it has none).
 */
public class VoronoiInfo {
	public Point2d[] points;
	public int[][] polys;
}
