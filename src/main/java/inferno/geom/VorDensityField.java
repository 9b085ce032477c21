/*
 * Estimates a scalar density anywhere in a 2D region from point samples. The nested Builder
 * collects sample points with values, summing values at repeated points. It triangulates them
 * together with the four corners of a clip box and gives each vertex the area of its Voronoi cell
 * clipped to that box, so a vertex's density is its value divided by that area. getDensity then
 * applies one of five interpolation schemes chosen by d_interpolation. Each scheme gathers nearby
 * vertices either from the containing triangle (fast searches) or from a lazily built R-tree.
 * Triangle lookups start from the last triangle found, so successful lookups update shared state.
 */
package inferno.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import thunderheadeng.delaunay.DnyUtil;
import thunderheadeng.delaunay.Mesh;
import thunderheadeng.delaunay.TriangulatorInfo;
import thunderheadeng.delaunay.VoronoiInfo;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.util.theUtil;

public class VorDensityField implements IDensityField {

	static final long serialVersionUID = 1L;

	/** Default value of fast searches setting. */
	public static final boolean DEF_FAST_SEARCHES = true;
	
	/** Default value of interpolation setting. */
	public static final Interpolation DEF_INTERP = Interpolation.SWENSON_AVERAGE;

	/**
	 * Distance exponent for the Hardeman scheme: each weight is 1/d^2.
	 */
	private static final double HIDW_P = 2.0;
	
	/**
	 * Below 2 ft the Hardeman falloff factor is 1; between this and HIDW_FALLOFF_END it drops
	 * linearly to 0, and the end distance also serves as the Hardeman search radius.
	 */
	private static final double HIDW_FALLOFF_BEGIN = thunderheadeng.geometry.Util.feetToMeters(2.0);
	private static final double HIDW_FALLOFF_END = thunderheadeng.geometry.Util.feetToMeters(4.0);
	
	private static final double SIDW_MAX_RADIUS = thunderheadeng.geometry.Util.feetToMeters(4.0);
	private static final double SIDW_P = 2.0;
	
	private static final double SMIDW_MAX_RADIUS = thunderheadeng.geometry.Util.feetToMeters(4.0);
	
	private static final double SA_MAX_RADIUS = thunderheadeng.geometry.Util.feetToMeters(4.0);
	
	
	/**
	 * As built by Builder, the i-th vertex owns the i-th Voronoi polygon in d_vorPolys, and d_tris
	 * holds indices into this array.
	 */
	private final Vertex[] d_verts;
	
	/**
	 * Triangle corners as consecutive triples of vertex indices: triangle t uses entries 3t, 3t+1
	 * and 3t+2.
	 */
	private final int[] d_tris;
	
	/**
	 * Triangle adjacency, passed unchanged to the triangle walk in findTri.
	 */
	private final int[] d_adj;
	
	private final Point2d[] d_vorVerts;
	
	/**
	 * Each row lists indices into d_vorVerts that form one Voronoi polygon.
	 */
	private final int[][] d_vorPolys;
	
	private Interpolation d_interpolation;
	
	private boolean d_fastSearches;
	
	/**
	 * Null bounds, whether never supplied or lost in deserialization, are recomputed from vertex
	 * positions by getGeometryBounds.
	 */
	private transient AABox d_geomBounds;
	
	private transient RTree<Vertex> d_vertSearch;
	
	/**
	 * Index of the last triangle found, used as the starting hint for the next lookup; -1 means no
	 * hint.
	 */
	private transient int d_lastSearchTri;
	

	public VorDensityField(
			Vertex[] verts, int[] tris, int[] adj, Point2d[] vorVerts, int[][] vorPolys,
			AABox geomBounds) {
		
		d_verts = verts;
		d_tris = tris;
		d_adj = adj;
		d_vorVerts = vorVerts;
		d_vorPolys = vorPolys;
		
		d_geomBounds = geomBounds;
		
		d_fastSearches = DEF_FAST_SEARCHES;
		d_interpolation = DEF_INTERP;
		d_lastSearchTri = -1;
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		
		// Transient fields come back with Java defaults, and the default 0 would name a real
		// triangle, so the hint is reset to -1.
		d_lastSearchTri = -1;
	}

	public boolean getFastSearchesEnabled() {
		return d_fastSearches;
	}

	/**
	 * Turning fast searches on drops the R-tree; turning them off keeps any existing tree, and
	 * getVertSearch builds one on first use.
	 */
	public void setFastSearchesEnabled(boolean fastSearches) {
		d_fastSearches = fastSearches;
		if (d_fastSearches) {
			d_vertSearch = null;
		}
	}
	
	public Interpolation getInterpolation() {
		return d_interpolation;
	}

	public void setInterpolation(Interpolation interpolation) {
		d_interpolation = interpolation;
	}

	/**
	 * Builds the tree once on demand, inserting each vertex as a zero-size box at its position
	 * with z = 0, so box queries in findNearVerts match by planar position.
	 */
	protected RTree<Vertex> getVertSearch() {
		if (d_vertSearch == null) {
			
			d_vertSearch = new RTree<Vertex>();
			
			for (Vertex vert : d_verts) {
				Point3d p = new Point3d(vert.p.x, vert.p.y, 0.0);
				AABox box = new AABox(p, p);
				d_vertSearch.insert(box, vert);
			}
		}
		return d_vertSearch;
	}

	public Vertex[] getVerts() {
		return d_verts;
	}

	public int[] getTris() {
		return d_tris;
	}
	
	/**
	 * Wraps the stored arrays without copying them, so changes made through the returned object
	 * reach this field.
	 */
	public VoronoiInfo getVoronoiInfo() {
		VoronoiInfo voronoi = new VoronoiInfo();
		voronoi.points = d_vorVerts;
		voronoi.polys = d_vorPolys;
		return voronoi;
	}

	/**
	 * With no vertices the result stays {Double.MAX_VALUE, -Double.MAX_VALUE}; a NaN density makes
	 * both comparisons false, so that vertex is skipped.
	 */
	public double[] getDensityBounds() {
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		for (Vertex v : d_verts) {
			double d = v.getDensity();
			if (d < min) {min = d;}
			if (d > max) {max = d;}
		}
		return new double[] {min, max};
	}
	
	public AABox getGeometryBounds() {
		
		// The box is grown from every vertex position and cached for later calls.
		if (d_geomBounds == null) {
			
			d_geomBounds = new AABox();
			for (Vertex v : d_verts) {
				d_geomBounds.add(new Point3d(v.p.x, v.p.y, 0.0));
			}
		}
		return d_geomBounds;
	}

	@Override
	public double getDensity(Point2d at) {
		// Any constant without a case here yields NaN.
		switch (d_interpolation) {
		case HARDEMAN_IDW: return getDensityHardemanIDW(at);
		case LINEAR: return getDensityLinear(at);
		case SHEPARD_IDW: return getDensityShepardIDW(at);
		case SHEPARD_MODIFIED_IDW: return getDensityShepardModifiedIDW(at);
		case SWENSON_AVERAGE: return getDensitySwensonAverage(at);
		default:
			return Double.NaN;
		}
	}
	
	/**
	 * Interpolates the three corner densities of the triangle containing at, using parameters
	 * Util2D computes for at within that triangle; a point outside the mesh trips the assertion
	 * or, with assertions off, gives 0.
	 */
	private double getDensityLinear(Point2d at) {
		
		int tri = findTri(at);
		if (tri < 0) {
			assert false;
			return 0;
		}
		int b = tri*3;
		
		Vertex v0 = d_verts[d_tris[b + 0]];
		Vertex v1 = d_verts[d_tris[b + 1]];
		Vertex v2 = d_verts[d_tris[b + 2]];
		
		return Util2D.interpolate(
				v0.getDensity(), v1.getDensity(), v2.getDensity(), 
				Util2D.getInterpolateParams(v0.p, v1.p, v2.p, at));
	}
	
	/**
	 * Unweighted mean of the densities within 4 ft. Example: in-range densities 2, 4 and 0 give 6
	 * / 3 = 2; no vertex in range, or a zero total, gives 0.
	 */
	private double getDensitySwensonAverage(Point2d at) {

		Collection<Vertex> verts = getNearVerts(at, SA_MAX_RADIUS);
		
		final double maxDistSq = SA_MAX_RADIUS*SA_MAX_RADIUS;
		
		double totalDens = 0, totalWgt = 0;
		for (Vertex v : verts) {
			// Candidates can lie past the radius (the three triangle corners, or the corners of
			// the square query box), so each distance is rechecked against the circle.
			if (at.distanceSquared(v.p) > maxDistSq) {continue;}
			
			totalDens += v.getDensity();
			totalWgt += 1;
		}
		
		if (totalWgt == 0 || totalDens == 0) {
			return 0;
		}
		
		return totalDens / totalWgt;
	}
	
	/**
	 * Each weight is ((R - d) / (R d))^2, which is 0 at d = R. Example with R = 4 ft (about 1.2192
	 * m) and d = 0.6096 m: (0.6096 / 0.7432)^2 is about 0.673.
	 */
	private double getDensityShepardModifiedIDW(Point2d at) {
		
		Collection<Vertex> verts = getNearVerts(at, SMIDW_MAX_RADIUS);
		
		final double maxDistSq = SMIDW_MAX_RADIUS * SMIDW_MAX_RADIUS;
		
		double totalDens = 0, totalWgt = 0;
		for (Vertex v : verts) {
			double distSq = at.distanceSquared(v.p);
			
			if (distSq > maxDistSq) {continue;}
			
			double dens = v.getDensity();
			if (distSq == 0) {return dens;}	// at a sample vertex: its own density
			
			double dist = Math.sqrt(distSq);
			
			double wt = (SMIDW_MAX_RADIUS - dist) / (SMIDW_MAX_RADIUS*dist);
			wt = wt*wt;
			totalWgt += wt;
			totalDens += wt*dens;
		}
		
		if (totalWgt == 0) {
			return 0;
		}
		
		return totalDens / totalWgt;
	}
	
	/**
	 * Plain inverse-square weighting within 4 ft. Example: density 4 at d = 1 and density 8 at d =
	 * 2 get weights 1 and 0.25, giving (4 + 2) / 1.25 = 4.8.
	 */
	private double getDensityShepardIDW(Point2d at) {
		Collection<Vertex> verts = getNearVerts(at, SIDW_MAX_RADIUS);
		
		final double maxDistSq = SIDW_MAX_RADIUS * SIDW_MAX_RADIUS;
		
		double totalDens = 0, totalWgt = 0;
		for (Vertex v : verts) {
			double distSq = at.distanceSquared(v.p);
			if (distSq > maxDistSq) {continue;}
			
			double dens = v.getDensity();
			if (distSq == 0) {return dens;}	// at a sample vertex: its own density
			
			double dist = Math.sqrt(distSq);
			
			double wt = 1.0 / Math.pow(dist, SIDW_P);
			totalWgt += wt;
			totalDens += wt*dens;
		}
		
		if (totalWgt == 0) {
			return 0;
		}
		
		return totalDens / totalWgt;
	}
	
	/**
	 * Inverse-square weights within HIDW_FALLOFF_END; the falloff factor scales each term of the
	 * density sum, while the weight sum takes the unscaled weight.
	 */
	private double getDensityHardemanIDW(Point2d at) {
		
		Collection<Vertex> verts = getNearVerts(at, HIDW_FALLOFF_END);
		
		final double maxDistSq = HIDW_FALLOFF_END * HIDW_FALLOFF_END;
		
		double totalDens = 0, totalWgt = 0;
		for (Vertex v : verts) {
			double distSq = at.distanceSquared(v.p);
			if (distSq > maxDistSq) {continue;}
			
			double dens = v.getDensity();
			if (distSq == 0) {return dens;}	// at a sample vertex: its own density
			
			double dist = Math.sqrt(distSq);
			
			double wt = 1.0 / Math.pow(dist, HIDW_P);
			double fall = falloff(dist);
			totalWgt += wt;
			totalDens += fall*wt*dens;
		}
		
		if (totalWgt == 0) {
			return 0;
		}
		
		return totalDens / totalWgt;

	}
	
	/**
	 * Worked value: at 3 ft (0.9144 m) the factor is (1.2192 - 0.9144) / (1.2192 - 0.6096) = 0.5;
	 * at or beyond 4 ft it is 0.
	 */
	private static double falloff(double dist) {
		return dist < HIDW_FALLOFF_BEGIN ? 1 : Math.max(0, (HIDW_FALLOFF_END - dist) / (HIDW_FALLOFF_END - HIDW_FALLOFF_BEGIN));
	}
	
	/**
	 * With fast searches the radius is ignored and the candidates are just the three corners of
	 * the containing triangle, so at most three vertices contribute; otherwise the R-tree supplies
	 * every vertex in the square around at.
	 */
	private Collection<Vertex> getNearVerts(Point2d at, double radius) {
		if (d_fastSearches) {
			int tri = findTri(at);
			if (tri < 0) {
				assert false;
				return Collections.emptyList();
			}
			int b = tri*3;
			return Arrays.asList(d_verts[d_tris[b + 0]], d_verts[d_tris[b + 1]], d_verts[d_tris[b + 2]]);
		} else {
			return findNearVerts(at, radius);
		}
	}

	
	/**
	 * Walks the triangulation from the last triangle found; a failed lookup returns -1 and leaves
	 * the hint unchanged.
	 */
	private int findTri(Point2d loc) {
		
		DnyUtil.FindResult res = DnyUtil.findTriangle(new VertPointList(d_verts), d_tris, d_adj, loc, d_lastSearchTri);
		if (res != null) {
			d_lastSearchTri = res.tri;
		}
		return res == null ? -1 : res.tri;
	}
	
	
	private Collection<Vertex> findNearVerts(Point2d loc, double radius) {
		
		// Queries a square of half-width radius, flattened to z = 0 like the tree entries.
		AABox box = new AABox(
				new Point3d(loc.x - radius, loc.y - radius, 0),
				new Point3d(loc.x + radius, loc.y + radius, 0));
		
		List<Vertex> visited = new ArrayList<Vertex>();
		
		getVertSearch().find(box, new CollResult<Vertex>(visited));
		
		return visited;
	}
	
	
	/**
	 * Sample point; val accumulates sample values, and area is the clipped Voronoi cell area, NaN
	 * until Builder.build sets it.
	 */
	public static class Vertex implements Serializable {
		private static final long serialVersionUID = 1L;
		public final Point2d p;
		public double val;
		public double area;
		
		public Vertex(Point2d p, double val) {
			this.p = p;
			this.val = val;
			this.area = Double.NaN;
		}
		
		@Override
		public String toString() {
			return String.format("Vertex: (%g, %g): %g, %g", p.x, p.y, val, area);
		}
		
		/**
		 * Example: val 10 over area 5 gives 2; a zero area gives 0 rather than a division by zero,
		 * while a NaN area gives NaN.
		 */
		public double getDensity() {
			
			return (this.area == 0) ? 0 : val / this.area;
		}
	}
	
	/**
	 * Read-only view that exposes vertex positions as a point list for the triangle walk, without
	 * copying the array.
	 */
	private static class VertPointList extends AbstractList<Point2d> {

		private final Vertex[] d_verts;
		
		public VertPointList(Vertex[] vtx) {
			d_verts = vtx;
		}
		
		@Override
		public Point2d get(int index) {
			return d_verts[index].p;
		}

		@Override
		public int size() {
			return d_verts.length;
		}
		
	}

	public static enum Interpolation {
		HARDEMAN_IDW,
		LINEAR,
		SHEPARD_IDW,
		SHEPARD_MODIFIED_IDW,
		SWENSON_AVERAGE
		;
	}

	/**
	 * VorDensityField Builder.
	 */
	public static class Builder {

		private final Mesh d_mesh;

		/**
		 * Insertion-ordered, so the i-th vertex here matches the i-th mesh point and, in build,
		 * the i-th Voronoi polygon.
		 */
		private final Map<Point2d, Vertex> d_verts;

		/**
		 * Copy of the clip box with z flattened to 0, so the containment check in add, which uses
		 * z = 0, depends only on x and y.
		 */
		private final AABox d_clipBounds;


		public Builder(AABox clipBounds) {

			d_mesh = new Mesh();
			d_verts = new LinkedHashMap<Point2d, Vertex>();

			d_clipBounds = new AABox(
					new Point3d(clipBounds.getMinX(), clipBounds.getMinY(), 0),
					new Point3d(clipBounds.getMaxX(), clipBounds.getMaxY(), 0));

			// Corner points of the clip bounds, joined by boundary edges.
			add(new Point2d(clipBounds.getMinX(), clipBounds.getMinY()), 0);
			add(new Point2d(clipBounds.getMaxX(), clipBounds.getMinY()), 0);
			add(new Point2d(clipBounds.getMaxX(), clipBounds.getMaxY()), 0);
			add(new Point2d(clipBounds.getMinX(), clipBounds.getMaxY()), 0);

			// The corners were added first into an empty mesh, so these index pairs join them into
			// a closed boundary loop.
			d_mesh.addEdges(new int[] {
					0, 1,
					1, 2,
					2, 3,
					3, 0,
			});

		}

		/** Adds a point and value to the field. */
		public void add(Point2d p, double val) {

			// Points must lie inside or on the clip box; this is checked only when assertions are
			// on.
			assert d_clipBounds.contains(new Point3d(p.x, p.y, 0));

			// Point2d equality compares coordinates, so a repeated point, including one equal to a
			// corner, adds its value to the existing vertex and is not passed to the mesh again.
			Vertex v = d_verts.get(p);
			if (v == null) {
				v = new Vertex(p, val);
				d_verts.put(p, v);
				d_mesh.addPoint(p.x, p.y);
			} else {
				v.val += val;
			}
		}

		/** Builds the density field. */
		public VorDensityField build() {

			// A failed triangulation yields null rather than a field.
			if (!d_mesh.triangulateEvenOdd(0)) {
				return null;
			}

			TriangulatorInfo triInfo = d_mesh.getOutput(1);

			VoronoiInfo vorInfo = d_mesh.getVoronoiOutput();

			// The pairing of vertices with polygons below works only if the mesh returns one point
			// and one Voronoi polygon per inserted vertex; any mismatch yields null.
			assert triInfo.points.length == d_verts.size();
			assert triInfo.points.length == vorInfo.polys.length;
			if ((triInfo.points.length != d_verts.size()) ||
					(triInfo.points.length != vorInfo.polys.length)) {
				return null;
			}

			// Assign voronoi polygon areas to the vertices.
			int idx = 0;
			AABox bnds = d_clipBounds;
			// Pairs vertices with polygons by position, relying on the mesh keeping the insertion
			// order.
			for (Vertex v : d_verts.values()) {
				int[] vorPoly = vorInfo.polys[idx ++];

				// Voronoi polygons are clipped to the bounds before measuring.
				v.area = getCPolyArea(vorInfo.points, vorPoly, bnds);
			}

			return new VorDensityField(
					d_verts.values().toArray(new Vertex[d_verts.size()]),
					triInfo.triangles,
					triInfo.adjTris,
					vorInfo.points,
					vorInfo.polys,
					bnds);
		}

		/**
		 * Gathers the polygon's points and takes the absolute area of the clipped result, so the
		 * winding direction does not matter.
		 */
		private static double getCPolyArea(Point2d[] vorPoints, int[] vorPoly, AABox bnds) {

			Point2d[] pts = new Point2d[vorPoly.length];
			for (int i = 0; i < vorPoly.length; i++) {
				pts[i] = vorPoints[vorPoly[i]];
			}

			return Math.abs(Util2D.simplePolygonArea(clipPoly(pts, bnds)));
		}

		/**
		 * Picks the clip lines a pass needs: only sides that some vertex touches or crosses.
		 * Example: counts (2, 0) give just {min}; (0, 0) gives none.
		 */
		private static double[] getTestValues(int num0, int num1, double min, double max) {
			if (num0 > 0 && num1 > 0) {
				return new double[] {min, max};
			} else if (num0 > 0) {
				return new double[] {min};
			} else if (num1 > 0) {
				return new double[] {max};
			} else {
				return new double[] {};
			}
		}

		/**
		 * Clips a polygon against an AABox.
		 */
		private static Point2d[] clipPoly(Point2d[] pts, AABox bnds) {

			double minx = bnds.getMinX();
			double miny = bnds.getMinY();
			double maxx = bnds.getMaxX();
			double maxy = bnds.getMaxY();

			// Counts vertices on or beyond each side; the else means a vertex counts against at
			// most one x side and one y side.
			int numminx = 0, nummaxx = 0, numminy = 0, nummaxy = 0;
			for (int i = 0; i < pts.length; i++) {
				Point2d p = pts[i];
				if (p.x <= minx) {numminx ++;} else if (p.x >= maxx) {nummaxx ++;}
				if (p.y <= miny) {numminy ++;} else if (p.y >= maxy) {nummaxy ++;}
			}

			if ((numminx + numminy + nummaxx + nummaxy) == 0) {
				return pts; // Quick common case.
			}

			double[] clipXs = getTestValues(numminx, nummaxx, minx, maxx);
			double[] clipYs = getTestValues(numminy, nummaxy, miny, maxy);

			List<Point2d> keep = new ArrayList<Point2d>(pts.length);

			// Each pass clips the current polygon against one vertical line in Sutherland–Hodgman
			// style and feeds its output to the next pass.
			for (double mx : clipXs) {
				keep.clear();

				// dir is the sign of (mx - x) on the inside: for the min line, inside means x >
				// minx (sign -1); for the max line, it means x < maxx (sign +1).
				double dir = (mx == minx) ? -1 : 1;
				for (int j = 0; j < pts.length; j++) {
					Point2d p0 = pts[j];
					Point2d p1 = pts[(j + 1) % pts.length];

					double sign0 = Math.signum(mx - p0.x);
					double sign1 = Math.signum(mx - p1.x);
					// A vertex exactly on the line has sign 0 and is not kept here; it comes back
					// as the crossing of the edge ending at it, where s = 1.
					if (sign0 == dir) {
						keep.add(p0);
					}
					if (sign0 != sign1) {

						// s is the fraction along p0 to p1 where x reaches mx. Example: p0 = (-1,
						// 0), p1 = (1, 0) and mx = 0 give s = (0 - (-1)) / 2 = 0.5.
						double s = isectx(p0, p1, mx);
						if (!Double.isNaN(s)
								&& s > 0 && s <= 1) {
							keep.add(Util2D.linePoint(p0, p1, s));
						}
					}
				}

				// A polygon lying entirely outside the line has nothing left, so clipping stops
				// with an empty array.
				if (keep.isEmpty()) {
					return new Point2d[0];
				}

				pts = keep.toArray(new Point2d[keep.size()]);
			}

			for (double my : clipYs) {
				keep.clear();

				for (int j = 0; j < pts.length; j++) {
					Point2d p0 = pts[j];
					Point2d p1 = pts[(j + 1) % pts.length];

					double sign0 = Math.signum(my - p0.y);
					double sign1 = Math.signum(my - p1.y);


					// Same rule as the x passes, written out per side: kept vertices have y > miny
					// for the min line and y < maxy for the max line.
					if ((my == miny && sign0 < 0) || my == maxy && sign0 > 0) {
						keep.add(p0);
					}

					if (sign0 != sign1) {

						double s = isecty(p0, p1, my);
						if (!Double.isNaN(s)
								&& s > 0 && s <= 1) {

							Point2d p = Util2D.linePoint(p0, p1, s);

							keep.add(p);
						}
					}
				}

				if (keep.isEmpty()) {
					return new Point2d[0];
				}

				pts = keep.toArray(new Point2d[keep.size()]);
			}

			return pts;
		}


		private static double isectx(Point2d p0, Point2d p1, double x) {

			// The direct ratio from isectx2 is returned; isectx1 reaches the same parameter
			// through a general line-line intersection, and the assertion checks that both agree
			// within 1e-9 or are both NaN.
			double s1 = isectx1(p0, p1, x);
			double s2 = isectx2(p0, p1, x);

			assert Double.isNaN(s1) && Double.isNaN(s2) || theUtil.eq(s1, s2, 1e-9) : String.format(
					"%s -> %s: %g ; %g %g%n", p0, p1, x, s1, s2);

			return s2;

		}

		private static double isectx1(Point2d p0, Point2d p1, double x) {

			// Intersects the edge's line with the vertical line through (x, 0) and takes t[0] as
			// the edge parameter, or NaN when no result comes back.
			double[] t = Inter2D.isectLineLine(p0, Util2D.vector(p0, p1), new Point2d(x, 0), new Vector2d(0, 1), 1e-9);
			return (t == null) ? Double.NaN : t[0];
		}

		private static double isectx2(Point2d p0, Point2d p1, double x) {

			// Solves p0.x + s (p1.x - p0.x) = x for s; a vertical edge gives NaN, since it cannot
			// cross a vertical line at a single point.
			double dx = p1.x - p0.x;
			if (dx == 0) {
				return Double.NaN;
			} else {
				return (x - p0.x) / dx;
			}

		}


		private static double isecty(Point2d p0, Point2d p1, double y) {

			double s1 = isecty1(p0, p1, y);
			double s2 = isecty2(p0, p1, y);

			assert Double.isNaN(s1) && Double.isNaN(s2) || theUtil.eq(s1, s2, 1e-9) : String.format(
					"%s -> %s: %g ; %g %g%n", p0, p1, y, s1, s2);

			return s2;

		}

		private static double isecty1(Point2d p0, Point2d p1, double y) {

			double[] t = Inter2D.isectLineLine(p0, Util2D.vector(p0, p1), new Point2d(0, y), new Vector2d(1, 0), 1e-9);
			return (t == null) ? Double.NaN : t[0];
		}

		private static double isecty2(Point2d p0, Point2d p1, double y) {

			// Same as isectx2 along y: a horizontal edge gives NaN.
			double dy = p1.y - p0.y;
			if (dy == 0) {
				return Double.NaN;
			} else {
				return (y - p0.y) / dy;
			}

		}
	}
}
