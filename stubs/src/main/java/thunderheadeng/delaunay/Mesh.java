/* Stand-in for thunderheadeng.delaunay.Mesh (the maker's library is not available): written from the callers in inferno.*;
   the Delaunay and Voronoi work is handed on to JTS (org.locationtech.jts). */
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;
import org.locationtech.jts.triangulate.VoronoiDiagramBuilder;

/**
 * A planar point set with optional boundary edges, triangulated (Delaunay) and turned into a
 * Voronoi diagram. Build it with {@link #addPoint} and {@link #addEdges}, then call
 * {@link #triangulateEvenOdd}; the results come from {@link #getOutput} and
 * {@link #getVoronoiOutput}, indexed by the order the points were added.
 * <p>
 * The boundary edges are used with the even-odd rule: a triangle of the Delaunay triangulation
 * of the points is kept when its centroid lies inside an odd number of the edge loops (all
 * triangles are kept when there are no edges). Edges are not forced into the triangulation,
 * so they should be edges of the convex hull or of the Delaunay triangulation (as the box
 * edges of geom/VorDensityField.Builder are).
 */
public class Mesh {
	private final List<Point2d> d_points = new ArrayList<>();
	private final List<int[]> d_edges = new ArrayList<>();
	private TriangulatorInfo d_tris;
	private VoronoiInfo d_voronoi;

	public Mesh() {
	}

	/** Adds a point; its index is the number of points added before it. */
	public void addPoint(double x, double y) {
		// + 0.0 turns -0.0 into 0.0 so equal points have equal keys.
		d_points.add(new Point2d(x + 0.0, y + 0.0));
		d_tris = null;
		d_voronoi = null;
	}

	/** Adds boundary edges given as pairs of point indices {a0, b0, a1, b1, ...}. */
	public void addEdges(int[] pairs) {
		for (int i = 0; i + 1 < pairs.length; i += 2)
			d_edges.add(new int[] { pairs[i], pairs[i + 1] });
		d_tris = null;
		d_voronoi = null;
	}

	/**
	 * Triangulates the points and builds their Voronoi diagram. The argument is accepted for the
	 * callers' sake; this stand-in has no options. False when no triangle results (fewer than 3
	 * distinct points, all collinear, or the edges enclose nothing) or the triangulation fails.
	 */
	public boolean triangulateEvenOdd(int options) {
		d_tris = null;
		d_voronoi = null;
		int n = d_points.size();
		Map<Coordinate, Integer> index = new HashMap<>();
		List<Coordinate> sites = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Coordinate c = new Coordinate(d_points.get(i).x, d_points.get(i).y);
			if (!index.containsKey(c)) {
				index.put(c, i);
				sites.add(c);
			}
		}
		if (sites.size() < 3)
			return false;
		for (int[] e : d_edges)
			if (e[0] < 0 || e[0] >= n || e[1] < 0 || e[1] >= n)
				throw new IllegalStateException("edge (" + e[0] + ", " + e[1] + ") refers to a missing point");
		GeometryFactory gf = new GeometryFactory();
		try {
			DelaunayTriangulationBuilder dtb = new DelaunayTriangulationBuilder();
			dtb.setSites(sites);
			@SuppressWarnings("unchecked")
			List<Coordinate[]> triCoords = dtb.getSubdivision().getTriangleCoordinates(false);
			TriangulatorInfo info = makeTriangles(triCoords, index);
			if (info.triangles.length == 0)
				return false;

			VoronoiDiagramBuilder vdb = new VoronoiDiagramBuilder();
			vdb.setSites(sites);
			Geometry cells = vdb.getDiagram(gf);
			d_voronoi = makeVoronoi(cells, index);
			d_tris = info;
			return true;
		} catch (RuntimeException x) {
			// JTS gives up on some near-degenerate inputs (e.g. LocateFailureException).
			d_tris = null;
			d_voronoi = null;
			return false;
		}
	}

	/** The triangulation (the argument is accepted for the callers' sake; no options). */
	public TriangulatorInfo getOutput(int options) {
		if (d_tris == null)
			throw new IllegalStateException("not triangulated");
		return d_tris;
	}

	/**
	 * The Voronoi diagram of the points. The cells of points on the convex hull are unbounded; they
	 * are cut off at a rectangle one bounding-box diameter beyond the points' bounding box (JTS's
	 * default), so callers clip them to the region they need.
	 */
	public VoronoiInfo getVoronoiOutput() {
		if (d_voronoi == null)
			throw new IllegalStateException("not triangulated");
		return d_voronoi;
	}

	private TriangulatorInfo makeTriangles(List<Coordinate[]> triCoords, Map<Coordinate, Integer> index) {
		List<int[]> kept = new ArrayList<>();
		for (Coordinate[] tc : triCoords) {
			Integer a = index.get(tc[0]), b = index.get(tc[1]), c = index.get(tc[2]);
			if (a == null || b == null || c == null)
				continue;
			Point2d pa = d_points.get(a), pb = d_points.get(b), pc = d_points.get(c);
			double o = GeomTests.orient2d(pa.x, pa.y, pb.x, pb.y, pc.x, pc.y);
			if (o == 0)
				continue;
			int[] tri = o > 0 ? new int[] { a, b, c } : new int[] { a, c, b };
			if (d_edges.isEmpty() || insideEvenOdd((pa.x + pb.x + pc.x) / 3, (pa.y + pb.y + pc.y) / 3))
				kept.add(tri);
		}
		int nt = kept.size();
		int[] tris = new int[3 * nt];
		for (int t = 0; t < nt; t++)
			System.arraycopy(kept.get(t), 0, tris, 3 * t, 3);

		// Adjacency: the triangle across edge (i, i+1) is the one holding the reversed edge.
		int[] adj = new int[3 * nt];
		Map<Long, Integer> halfEdges = new HashMap<>();
		for (int t = 0; t < nt; t++)
			for (int i = 0; i < 3; i++)
				halfEdges.put(key(tris[3 * t + i], tris[3 * t + (i + 1) % 3]), t);
		for (int t = 0; t < nt; t++) {
			for (int i = 0; i < 3; i++) {
				Integer other = halfEdges.get(key(tris[3 * t + (i + 1) % 3], tris[3 * t + i]));
				adj[3 * t + i] = other == null ? -1 : other;
			}
		}

		TriangulatorInfo info = new TriangulatorInfo();
		info.points = new Point2d[d_points.size()];
		for (int i = 0; i < info.points.length; i++)
			info.points[i] = new Point2d(d_points.get(i));
		info.triangles = tris;
		info.adjTris = adj;
		return info;
	}

	private static long key(int from, int to) {
		return ((long) from << 32) | (to & 0xffffffffL);
	}

	/** Even-odd rule: does a ray from (x, y) towards +x cross the boundary edges an odd number of times? */
	private boolean insideEvenOdd(double x, double y) {
		boolean in = false;
		for (int[] e : d_edges) {
			Point2d a = d_points.get(e[0]), b = d_points.get(e[1]);
			if ((a.y > y) != (b.y > y)) {
				double xc = a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y);
				if (x < xc)
					in = !in;
			}
		}
		return in;
	}

	private VoronoiInfo makeVoronoi(Geometry cells, Map<Coordinate, Integer> index) {
		int n = d_points.size();
		int[][] polys = new int[n][];
		List<Point2d> corners = new ArrayList<>();
		Map<Coordinate, Integer> cornerIndex = new HashMap<>();
		for (int g = 0; g < cells.getNumGeometries(); g++) {
			Geometry cell = cells.getGeometryN(g);
			Object site = cell.getUserData();
			Integer owner = site instanceof Coordinate ? index.get(site) : null;
			if (owner == null || cell.isEmpty())
				continue;
			Polygon poly = cell instanceof Polygon ? (Polygon) cell : hullPolygon(cell);
			if (poly == null)
				continue;
			Coordinate[] ring = poly.getExteriorRing().getCoordinates();
			int m = ring.length - 1; // the ring is closed
			int[] ids = new int[Math.max(m, 0)];
			for (int k = 0; k < m; k++) {
				Coordinate c = new Coordinate(ring[k].x + 0.0, ring[k].y + 0.0);
				Integer id = cornerIndex.get(c);
				if (id == null) {
					id = corners.size();
					cornerIndex.put(c, id);
					corners.add(new Point2d(c.x, c.y));
				}
				ids[k] = id;
			}
			polys[owner] = ids;
		}
		for (int i = 0; i < n; i++)
			if (polys[i] == null)
				polys[i] = new int[0];
		VoronoiInfo info = new VoronoiInfo();
		info.points = corners.toArray(new Point2d[0]);
		info.polys = polys;
		return info;
	}

	private static Polygon hullPolygon(Geometry g) {
		Geometry h = g.convexHull();
		return h instanceof Polygon ? (Polygon) h : null;
	}
}
