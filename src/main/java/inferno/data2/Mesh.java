/*
 * Holds a triangulated surface of vertices, winged edges and triangles, and answers spatial
 * queries on it: point location, projection along Z, sweeps of a point or a circle of given radius
 * across the xy projection, and per-radius trimming of internal edges near boundaries. The
 * constructor gathers the arrays and builds an R-tree over triangle bounding boxes, which getTri,
 * getTris, findTris and projectToMesh descend. The sweeps instead walk from triangle to
 * neighbouring triangle through each triangle's t and eu arrays, keeping a visited set. Whether an
 * edge can be passed comes from a PathChange predicate together with the edge's boundary and exit
 * flags. The per-radius queries need shrinkInternalEdgesFromBoundary to have run first, because
 * d_trimmedMeshes starts empty.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;
import inferno.util.IdSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.delaunay.GeomTests;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Serializable, but the R-tree and extents are transient; readObject rebuilds them after restoring
 * adjacency.
 */
public class Mesh implements Serializable {
    static final long serialVersionUID = 1L;

    /**
     * Identity-unique vertices in first-seen order: endpoints of the edges first, then triangle
     * corners not already met.
     */
    private final Vertex[] d_verts;
    private final WingedEdge[] d_edges;
    private final Tri[] d_tris;
    /**
     * The subset of d_edges whose isBoundary() held at construction, kept in d_edges order; it is
     * not recomputed later.
     */
    private final WingedEdge[] d_boundaryEdges;

    // Maps radii to the set of edges trimmed from the boundary by that radius
    // (ceilingEntry() is used to retrieve them)
    private NavigableMap<Double, SplitEdge[]> d_trimmedMeshes;
    
   /**
    * Transient, so it is rebuilt by generateTriFinder both in the constructor and in readObject.
    */
   private transient RTree<Tri> d_triFinder;
    
    /**
     * Length of the diagonal of the R-tree's overall bounding box, recomputed whenever the tree is
     * rebuilt.
     */
    private transient Double d_cachedModelExtents = null;
    
    /**
     * Shared tolerance for box containment, distance to a triangle's plane, corner and edge
     * proximity, and sweep-parameter comparisons.
     */
    private static final double TRI_EPSILON = 1e-6;
    
    /**
     * Downward ray direction that PtBBIntersectResult uses to project a point onto the triangles
     * below or above it.
     */
    private static final Vector3d Z_NEG = new Vector3d(0,0,-1);
    private static final Point3d ZERO_PT = new Point3d(0,0,0);
    private static final Vector3d ZERO_VEC = new Vector3d(0,0,0);
    
    /**
     * Edges and triangles are copied into arrays in the iteration order of the given collections;
     * vertices are derived from both rather than passed in.
     */
    public Mesh(Collection<WingedEdge> edges, Collection<Tri> tris) {
        LinkedIdentityHashSet<Vertex> verts = new LinkedIdentityHashSet<Vertex>();

        // Collect vertices from extant edges.
        for(WingedEdge wedge : edges) {
            // LinkedIdentityHashSet drops repeats by identity and keeps insertion order, so each
            // shared vertex appears once at its first position.
            verts.add(wedge.base.n1);
            verts.add(wedge.base.n2);
        }

        // Add vertices of the triangles.
        for(Tri tri : tris) {
            for(int i = 0; i < 3; i++) {
                verts.add(tri.v[i]);
            }
        }

        // Create arrays
        d_verts = verts.toArray(new Vertex[verts.size()]);
        // Edge ids are later used as indices into arrays of length d_edges.length
        // (shrinkInternalEdgesFromBoundary, getShortenedEdge), so every id must be below that
        // count.
        d_edges = edges.toArray(new WingedEdge[edges.size()]);
        d_tris = tris.toArray(new Tri[tris.size()]);

        // Sized for the worst case in which every edge is a boundary edge.
        ArrayList<WingedEdge> boundaryEdges = new ArrayList<WingedEdge>(d_edges.length);
        for(WingedEdge edge : d_edges)
            if(edge.isBoundary())
                boundaryEdges.add(edge);
        
        d_boundaryEdges = boundaryEdges.toArray(new WingedEdge[boundaryEdges.size()]);
        
        // Must run after d_tris is filled, because it inserts every triangle and then reads the
        // tree bounds.
        generateTriFinder();
        
        // Stays empty until shrinkInternalEdgesFromBoundary adds an entry for each radius.
        d_trimmedMeshes = new TreeMap<Double, SplitEdge[]>();
    }
    
    /**
     * Inserts each triangle under its own bounding box, then caches the diagonal of the combined
     * bounds for getModelExtents.
     */
    private void generateTriFinder() {

        // Create tri finding bounding box tree
        d_triFinder = new RTree<Tri>();
        for(Tri t : d_tris) {
            d_triFinder.insert(t.getBoundingBox(), t);
        }
        
        AABox bound = d_triFinder.getBoundingBox();
        d_cachedModelExtents = bound.getMin().distance(bound.getMax());
    }

    
    /**
     * Writes the default fields first, then the adjacency of each vertex and then of each
     * triangle, in array order; readObject must read them back in exactly this sequence.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // Default serializable fields
        oos.defaultWriteObject();
        
        // Write out adjacency...
        for(Vertex vert : d_verts)
            vert.writeAdjacency(oos);
        
        for(Tri tri : d_tris)
            tri.writeAdjacency(oos);
    }
    
    /**
     * Mirrors writeObject: default fields, then vertex adjacency, then triangle adjacency, in the
     * same array order.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Read in default serializable fields
        ois.defaultReadObject();
        
        // Read in adjacency info
        for(Vertex vert : d_verts) 
            vert.readAdjacency(ois);
        
        for(Tri tri : d_tris)
            tri.readAdjacency(ois);
        
        // The transient R-tree and cached extents are not in the stream, so they are rebuilt from
        // the restored triangles.
        generateTriFinder();
    }

    public double dtModified() {
        return 0;
    }

    // TODO: What if an edge has more than one mesh sharing it?
    public WingedEdge[] getBoundaryEdges() {
        // Returns the internal array itself, so callers share it with this mesh.
        return d_boundaryEdges;
    }

    /**
     * Intersects the line from `from` toward `to` with every triangle by linear scan, without the
     * R-tree, and returns the hit nearest to `from`, copying that point into pt. It returns null
     * and leaves pt untouched when nothing is hit.
     */
    public Tri getTri(Point3d pt, Point3d from, Point3d to) {
        // Sort by distance from from
        Vector3d dir = Inter.normalize(Inter.vector(from, to));
        // Keys are squared distances from `from`, so the first value is the nearest hit; a later
        // triangle at exactly the same distance replaces an earlier one.
        TreeMap<Double, TriPoint> tptMap = new TreeMap<Double, TriPoint>();

        for(Tri tri : d_tris) {
            Point3d hit = lineTriIntersection(from, dir, tri);
            if(hit != null) {
                TriPoint tpt = new TriPoint(tri, hit);
                tptMap.put(from.distanceSquared(hit), tpt);
            }
        }

        if(tptMap.isEmpty()) return null;

        TriPoint min = tptMap.values().iterator().next();
        pt.set(min.p);
        return min.tri;
    }
    
    public List<Tri> findTris(ITest<AABox> tester) {
        return findTris(tester, Filters.acceptAll(Tri.class));
    }
    
    /**
     * Walks the R-tree with tester and keeps every triangle whose box passes it and that the
     * filter accepts, in the order the tree reports them.
     */
    public List<Tri> findTris(ITest<AABox> tester, final Predicate<Tri> filter) {
        final ArrayList<Tri> tris = new ArrayList<Tri>();

        d_triFinder.find(tester, new IResult<Tri>() {

            public void mark(Tri tri, Containment containment) {
                // Check filter
                if (!filter.test(tri)) {
                    return;
                }

                // Add to list
                tris.add(tri);
            }

        });

        return tris;
    }
    
    public Collection<WingedEdge> findEdges(ITest<AABox> tester) {
        return findEdges(tester, Filters.acceptAll(WingedEdge.class));
    }
    
    
    /**
     * Finds triangles with the unfiltered tester, then considers each of their three edges once by
     * identity. An edge is kept only if the filter accepts it and a box around its two endpoints
     * also passes tester, so edges of a found triangle that lie outside the tested region are
     * dropped.
     */
    public Collection<WingedEdge> findEdges(ITest<AABox> tester, Predicate<WingedEdge> filter) {
        Collection<Tri> triList = findTris(tester);
        Set<WingedEdge> edges = new IdentityHashSet<WingedEdge>();
        AABox bb = new AABox();
        for(Tri t : triList) {
            for(int i=0;i<3;++i) {
                WingedEdge edge = t.eu[i].wedge;
                if(!edges.contains(edge) && filter.test(edge)) {
                    // The one box is reused for every edge, so it must be reset before the
                    // endpoints are added.
                    bb.reset();
                    bb.add(edge.p1());
                    bb.add(edge.p2());
                    if(tester.test(bb).positive) {
                        edges.add(edge);
                    }
                }
            }
        }
        
        return edges;
    }

    // Returns the first triangle found whose plane contains p and which contains p
    // (containsExact is inclusive).
    public Tri getTri(final Point3d p) {
        // Local holder, because the anonymous IResult below cannot assign to a local variable of
        // this method.
        class Result {
            Tri result = null;
        }
        final Result result = new Result();

        try {
            d_triFinder.find(new ITest<AABox>() {
                @Override public Containment test(AABox in) {
                    // A box passes if it contains p within TRI_EPSILON; every match is reported as
                    // INTERSECTS, never INSIDE, as the assert below relies on.
                    return in.contains(p, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
                }
            }, new IResult<Tri>() {

                @Override public void mark(Tri m, Containment code) {
                    assert(code != Containment.INSIDE);
                    // Skips triangles whose plane, evaluated at p, is farther than TRI_EPSILON
                    // from zero.
                    if(Math.abs(m.plane.dot(p)) > TRI_EPSILON) {
                        return;
                    }

                    if(m.containsExact(p)) {
                        result.result = m;
                        // Throwing here stops the R-tree walk at the first match; the catch below
                        // swallows it and the stored result is returned.
                        throw new CancellationException();
                    }
                }

            });
        } catch (CancellationException cex) { /* Ignore */ }

        return result.result;
    }
    
    /**
     * Same filtering as getTri(Point3d), but it collects every matching triangle, for example both
     * triangles when p lies on their shared edge, hence the initial capacity of 2.
     */
    public List<Tri> getTris(final Point3d p) {
        final ArrayList<Tri> result = new ArrayList<Tri>(2);
        
        d_triFinder.find(new ITest<AABox>() {
            @Override public Containment test(AABox in) {
                return in.contains(p, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
            }
        }, new IResult<Tri>() {

            @Override public void mark(Tri m, Containment code) {
                assert(code != Containment.INSIDE);
                if(Math.abs(m.plane.dot(p)) > TRI_EPSILON) {
                    return;
                }

                if(m.containsExact(p)) {
                    result.add(m);
                }
            }

        });
        
        return result;
    }

    /**
     * True when the two vertices agree in x and y within TRI_EPSILON; z is ignored.
     */
    private static boolean eq2d(Vertex v1, Vertex v2) {
        return theUtil.eq(v1.p.x, v2.p.x, TRI_EPSILON) && theUtil.eq(v1.p.y, v2.p.y, TRI_EPSILON);
    }

    /**
     * z component of the 2d cross product; for example (1,0) and (0,1) give 1, and swapping them
     * gives -1.
     */
    private static double cross2d(double x1, double y1, double x2, double y2) {
        return x1 * y2 - x2 * y1;
    }

    /**
     * Passes getCloseEdges the negation of rejectBoundaries(rejections), so an edge is reported
     * exactly when that combined predicate fails for its PathChange.
     */
    public List<EdgeDist> getCloseBoundaries(Tri start, Point3d pt, ANode n, double radius, Predicate<PathChange> rejections) {
        return getCloseEdges(start, pt, n, radius, rejectBoundaries(rejections).negate());
    }
    
    // Radius is used to determine pivots and which triangles to descend into.
    // n is used as a filter for non-boundary edges.
    // TODO: Fix initial from pt, all quantities along current tri
    // TODO: Transition between cop and intersection.
    public List<EdgeDist> getCloseEdges(Tri start, Point3d pt, ANode n, double radius, Predicate<PathChange> edgeFilter) {
        // A zero radius returns at once, so no triangle is walked and no edge reported.
        if (radius == 0.0) {
            return Collections.emptyList();
        }
        // The shared empty list stands until the first hit, so an ArrayList is only allocated when
        // something is reported.
        List<EdgeDist> edgeCollisions = Collections.emptyList();

        // All distance tests below compare squared xy distances, which avoids square roots.
        double radiusSq = radius * radius;

        // TODO: Pool
        Set<Tri> visited = new IdSet<Tri>();
        Deque<CloseEdgeNode> queue = new ArrayDeque<CloseEdgeNode>();

        // The start node has no entry edge and no recorded pivot sides; later nodes carry the
        // pivot map built while crossing into them.
        queue.add(new CloseEdgeNode(null, start, 0.0, Collections.EMPTY_MAP));
        visited.add(start);

        PathChange change = new PathChange();

        // Used to make sure that we keep track of vertices across tris for pivoting.
        Map<EPoint2d, Vector2d> memo = new ListMap<EPoint2d, Vector2d>();
        // Scratch key that is overwritten for each lookup; entries stored in memo and nextPivots
        // get their own copies.
        EPoint2d pt2d = new EPoint2d();
        // One slot per corner of the current triangle: the unit xy direction from pt to that
        // corner if it is a pivot vertex within radius, otherwise null.
        Vector2d []posVecs = new Vector2d[3];
        while (!queue.isEmpty()) {
            CloseEdgeNode cur = queue.remove();

            // Cache dist to vert and use for shared vert dist
            for (int i = 0; i < 3; ++i) {
                Vertex vert = cur.tri.v[i];

                // Distance in xy only; a corner beyond the radius never counts as a pivot for this
                // triangle.
                double distsq = distsq2d(vert.p, pt);
                if (distsq > radiusSq) {
                    posVecs[i] = null;
                    continue;
                }

                pt2d.set(vert.p.x, vert.p.y);

                Vector2d vec = memo.get(pt2d);
                if (vec == null) {
                    // Only pivot vertices get a vector. A non-pivot corner inside the radius stays
                    // null and is not memoized, so isPivotVert runs again whenever it is
                    // revisited.
                    if (isPivotVert(vert)) {
                        vec = new Vector2d(vert.p.x - pt.x, vert.p.y - pt.y);
                        // Guards the zero-length case in which pt lies on the vertex in xy.
                        Util2D.safeNormalize(vec, 1e-9);
                        memo.put(new EPoint2d(pt2d), vec);
                    }
                }

                posVecs[i] = vec;
            }

            for (int i = 0; i < 3; ++i) {
                // Edge i lies between corners i and (i+1)%3, which is why the pivot test below
                // pairs posVecs[i] with posVecs[(i+1)%3].
                Tri nextTri = cur.tri.t[i];
                WingedEdgeUse use = cur.tri.eu[i];
                WingedEdge edge = use.wedge;
                
                // TODO: Can avoid this on downcast (only the next edge needs to be checked on pivot).
                if (edge == cur.edge)
                    continue;

                // Skip descent into triangles we've already been in
                if (nextTri != null && visited.contains(nextTri))
                    continue;

                // Skip if far enough away
                double distSqToEdge = nearestDistToEdgeSq(pt, edge);
                // An edge outside the radius is neither reported nor descended.
                if (distSqToEdge > radiusSq)
                    continue;

                // Edges with no xy extent get no pivot or side test and are never descended.
                boolean rejectPivot = isVertical(edge);
                Map<EPoint2d, PivotVert> nextPivots = Collections.emptyMap();
                if(!rejectPivot) {
                    // Determine pivoting
                    Vector2d v1 = posVecs[i];
                    Vector2d v2 = posVecs[(i+1)%3];
                    // Pivot checks only apply when at least one endpoint of the edge is a pivot
                    // within the radius.
                    if(v1 != null || v2 != null) {
                        nextPivots = new ListMap<EPoint2d, PivotVert>();

                        // TODO: Use SplitEdge
                        if(!testPivot(cur.pivotSides, nextPivots, pt, v1, edge, use.n1(), use.n2().p, pt2d))
                            continue;

                        if(!testPivot(cur.pivotSides, nextPivots, pt, v2, edge, use.n2(), use.n1().p, pt2d))
                            continue;
                    }
                }

                // The triangle on pt's side of the edge, or the only triangle of a one-sided edge;
                // null when pt is exactly on the edge or the edge is vertical.
                Tri obst = !rejectPivot ? whichSide(edge, pt) : null;
                boolean wasObs;
                if (obst != null) {
                    // The PathChange names the triangle across the edge from pt's side.
                    change.set(edge.getAdjTri(obst), edge);
                    wasObs = !edgeFilter.test(change);
                } else {
                    // Without a side, an internal edge uses the triangle adjacent to start, and
                    // any other edge uses the triangle on the far side from node n.
                    Tri adjTri = edge.isInternal() ? edge.getAdjTri(start) :
                        edge.getTri(edge.getAdjNode(n));
                    change.set(adjTri, edge);
                    wasObs = !edgeFilter.test(change);
                }

                if (!wasObs) {
                    if (edgeCollisions.isEmpty()) {
                        edgeCollisions = new ArrayList<EdgeDist>();
                    }
                    // The edge is reported when edgeFilter accepts the change, together with its
                    // squared xy distance from pt.
                    edgeCollisions.add(new EdgeDist(edge, distSqToEdge));
                }

                // Triangles are marked visited when queued, so each is queued once; FIFO order
                // makes the walk breadth-first. Boundary and vertical edges are never crossed.
                if (nextTri != null && !rejectPivot && !edge.isBoundary()) {
                    visited.add(nextTri);
                    queue.add(new CloseEdgeNode(edge, nextTri, distSqToEdge, nextPivots));
                }
            }
        }

        // Return list of conflicts sorted by distance
        if (!edgeCollisions.isEmpty())
            Collections.sort(edgeCollisions);
        return edgeCollisions;
    }

    /**
     * True if any edge touching vert, in any triangle incident to it, has no xy extent; it scans
     * all three edges of each incident triangle.
     */
    private static boolean isPivotVert(Vertex vert) {
        // TODO: Retrieve all pivots up front (create map for lookup using collision buckets)
        for (Tri t : vert.t) {
            for (int i = 0; i < 3; ++i) {
                WingedEdge edge = t.eu[i].wedge;
                if (edge.v1() == vert || edge.v2() == vert) {
                    if (isVertical(edge))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the squared xy length is within 1e-9 of zero; for example endpoints (1,2,0)
     * and (1,2,3) give 0, so the edge counts as vertical.
     */
    private static boolean isVertical(WingedEdge edge) {
        Point3d p1 = edge.p1(), p2 = edge.p2();
        double dx = p2.x - p1.x, dy = p2.y - p1.y;

        return theUtil.eq0(dx*dx+dy*dy, 1e-9);
    }

    /**
     * Records on which side of the pt-to-pivot direction the far endpoint lies, and carries that
     * into nextp. If the side flips from what curp recorded at this position, the step is allowed
     * only if the pivot is the same vertex, and the old side is kept. For example, recorded dir
     * true and whichdir -0.5 give dir false; with another vertex it returns false, with the same
     * vertex dir stays true. A null vec always passes and records nothing.
     */
    private static boolean testPivot(Map<EPoint2d, PivotVert> curp, Map<EPoint2d, PivotVert> nextp, Point3d pt, Vector2d vec, WingedEdge edge, Vertex pivot, Point3d otherPt, EPoint2d scratchPt) {
        if (vec == null)
            return true;

        scratchPt.set(pivot.p.x, pivot.p.y);
        PivotVert elem = curp.get(scratchPt);

        Boolean dir = null;
        double whichdir = whichSide(pt, vec, otherPt);
        
        // A side value within 1e-9 of zero carries no direction; it inherits the recorded side if
        // there is one, otherwise nothing is stored.
        if(!theUtil.eq0(whichdir, 1e-9)) {
            dir = whichdir > 0;
            if (elem != null && dir != elem.dir) {
                // Switching sides is only allowed around the same pivot vertex
                if (elem.vert != pivot)
                    return false;
                dir = elem.dir;
            }
        }
        else if(elem != null) {
            dir = elem.dir;
        }

        if(dir != null) {
            // Keeps the first vertex recorded at this xy position, so later stacked vertices are
            // compared against it.
            Vertex keep = elem != null ? elem.vert : pivot;
            nextp.put(new EPoint2d(scratchPt), new PivotVert(keep, dir));
        }

        return true;
    }

    // Returns the 2d cross product of posVec with the (normalized) direction from pt to otherPt.
    // posVec does not need to be normalized.
    private static double whichSide(Point3d pt, Vector2d posVec, Point3d otherPt) {
        // If otherPt coincides with pt in xy the offset stays unnormalized and tiny, so the result
        // is near zero and testPivot treats it as having no side. Example: posVec (1,0) and
        // otherPt two units along +y give (0,1) after normalizing and a result of 1.
        double dx = otherPt.x - pt.x;
        double dy = otherPt.y - pt.y;
        double lenSq = dx*dx+dy*dy;

        if(theUtil.gt0(lenSq, 1e-9)) {
            double invLen = 1.0 / Math.sqrt(lenSq);
            dx *= invLen; dy *= invLen;

        }

        return Util2D.cross(posVec.x, posVec.y, dx, dy);
    }

    private static double distsq2d(Point3d p1, Point3d p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return dx * dx + dy * dy;
    }


    
    /**
     * A one-sided edge returns its existing triangle without any test. Otherwise a positive
     * edge.whichSide picks t1, a negative one picks t2, and exactly zero gives null.
     */
    private static Tri whichSide(WingedEdge edge, Point3d p) {
        if (edge.t1 == null)
            return edge.t2;
        if (edge.t2 == null)
            return edge.t1;

        // TODO: Cross platform consistently in case GeomTest changes call
        double d = edge.whichSide(p, TRI_EPSILON);

        if (d == 0)
            // Disallow coplanar?
            return null;
        else if (d > 0)
            return edge.t1;
        else
            return edge.t2;
    }

    /**
     * Squared xy distance from p to the nearest point of the edge segment; z is ignored.
     */
    private static double nearestDistToEdgeSq(Point3d p, WingedEdge edge) {
        Point3d a = edge.base.n1.p;
        Point3d b = edge.base.n2.p;
        return Inter2D.distSqToNearestPtOnLineSeg(a.x, a.y, b.x, b.y, p.x, p.y);
    }

    /**
     * Returns true if the current move goes from no collision -> collision (impassible with pt on edge)
     * This is only usable when dist <= radius (pt + dir*t is assumed on the edge).
     */
    private static boolean isBoundaryHit(WingedEdge edge, Predicate<PathChange> edgeFilter, PathChange change, Tri cur, Point3d pt, Vector3d imm, double radius, double t) {
        // Point sweep. A negative parameter returns false; near zero, the triangle across is
        // re-chosen from the side of the motion direction. The edge then blocks if it is a
        // boundary or the filter rejects crossing into that triangle.
        if(radius == 0.0) {
            if(theUtil.lt0(t, TRI_EPSILON)) {
                // This shouldn't happen? (pt should be on edge at this t)
                // paramtrically asserted by distance between pt and edge being 0 at t
                return false;
            }
            else if(theUtil.eq0(t, TRI_EPSILON)) {
                double side = edge.whichSide(imm, 1e-9);
                if(side != 0.0)
                    cur = edge.getTri(side);
            }

            return edge.isBoundary() || !edgeFilter.test(change.set(cur, edge));
        }

        // Circle sweep: first ask whether the edge is passable toward the side the motion heads;
        // passable edges never count as hits.
        double side = edge.whichSide(imm, 1e-9);

        if (side == 0.0) {
            // TODO: Not sure if this happens when not already collided
            if (!edge.isBoundary() && edgeFilter.test(change.set(null, edge)))
                return false;
        } else {
            Tri nextTri = edge.getTri(side);
            if (!edge.isBoundary() && edgeFilter.test(change.set(nextTri, edge)))
                return false;
        }

        // Determine if we're hitting or have hit the boundary.
        Pair pair = Util.getWallNorm(edge, pt);
        // Without a wall normal, only motion that heads to one side of the edge counts as hitting
        // it.
        if(pair == null)
            return side != 0.0;

        Vector3d wallNorm = (Vector3d) pair.v1;

        // Check to see if we're moving onto the wall.
        return theUtil.lt0(wallNorm.x * imm.x + wallNorm.y * imm.y, TRI_EPSILON);
    }
    
    /**
     * Diagonal of the R-tree bounds cached by generateTriFinder; getCrossedEdgesImpl uses it to
     * size unbounded sweeps.
     */
    public double getModelExtents() {
        return d_cachedModelExtents;
    }

    // Returns the closest boundary edge hit by a moving sphere of the given radius, or null if none is hit before minT.
    public EdgeCrossing getBoundaryHit(Tri start, Point3d pt, Vector3d imm, double radius, Predicate<PathChange> edgeFilter, double minT) {
        // Receives enter and exit parameters, in units of imm, from each capsule test.
        double[] t = new double[2];

        // TODO: Pool
        Set<Tri> visited = new IdentityHashSet<Tri>();
        // Min-heap by squared xy distance from pt to the edge that led into a triangle, so nearer
        // triangles are expanded first.
        PriorityQueue<QueuedTri> queue = new PriorityQueue<QueuedTri>();
        WingedEdge result = null;
        double bestT = Double.MAX_VALUE;

        queue.add(new QueuedTri(start, 0.0));
        visited.add(start);

        // Converts the spatial tolerance into parameter units; for example, with an imm of length
        // 2 it becomes 5e-7.
        final double tolerance = TRI_EPSILON / imm.length();
        
        PathChange change = new PathChange();
        while(!queue.isEmpty()) {
            QueuedTri qtri = queue.remove();
            Tri cur = qtri.tri;
            
            for(int i=0; i<3; ++i) {
                Tri nextTri = cur.t[i];
                if(nextTri != null && visited.contains(nextTri))
                    continue;

                WingedEdgeUse use = cur.eu[i];
                
                // Sweeps a circle of the given radius along imm against this edge in xy; edges the
                // circle never touches are ignored.
                if(!movingSphereLineSegIsect2d(pt, radius, imm, use.wedge.base.n1.p, use.wedge.base.n2.p, t, TRI_EPSILON))
                    continue;
                
                double enter = t[0];
                double exit =  t[1];

                // Contacts starting at or after the current bound are ignored; minT shrinks as
                // hits are found, pruning farther edges.
                if (theUtil.ge(enter, minT, tolerance))
                    continue;

                // Contacts wholly behind the start are ignored, and so, for a positive radius, is
                // one ending exactly at the start, where the circle is just leaving.
                if (theUtil.lt0(exit, tolerance) || (theUtil.eq0(exit, tolerance) && radius != 0.0))
                    continue;

                // Intersect along path (tangentially or more)
                boolean bound = isBoundaryHit(use.wedge, edgeFilter, change, nextTri, pt, imm, radius, enter);

                if(bound) {
                    if(enter < bestT) {
                        // Clamped at zero, because a circle already overlapping the edge at the
                        // start gives a negative entry.
                        bestT = Math.max(0.0, enter);
                        result = use.wedge;

                        // TODO: Check at the end - We're only returning a single minimum, consider keeping all those equal.
                        if(bestT < minT)
                            minT = bestT;
                    }
                }
                else if(nextTri != null && !use.wedge.isExit()) {
                    WingedEdge edge = use.wedge;
                    double dsq = nearestDistToEdgeSq(pt, edge);
                    visited.add(nextTri); // only a tri that is entered: one seen across an edge not swept may be reached another way
                    queue.add(new QueuedTri(nextTri, dsq));
                }
            }
        }
        
        // Null when no blocking edge was found or the best hit lies beyond the caller's minT.
        if(result == null || bestT > minT) {
            return null;
        }
        
        // Only the edge, the time and the BOUNDARY type are filled; there is no entry point or
        // triangle.
        return new EdgeCrossing(null, result, null, null, null, null, bestT, EdgeCrossing.Type.BOUNDARY);
    }

    /**
     * pt and t are in 2d
     */
    private static boolean movingSphereLineSegIsect2d(Point3d pt, double radius, Vector3d dir, Point3d p1, Point3d p2, double[] t, double epsilon) {
        // With a zero radius this reduces to a ray against the segment in the z=0 plane; exit is
        // set equal to entry so callers see a single contact time.
        if(radius == 0.0) {
            Point3d isect = Inter.copRayLineSeg(new Point3d(pt.x, pt.y, 0.0), new Vector3d(dir.x, dir.y, 0.0), new Point3d(p1.x, p1.y, 0.0), new Point3d(p2.x, p2.y, 0.0), t, epsilon);
            if(isect != null)
                t[1] = t[0];
            return isect != null;
        }
        else {
            // The capsule is centred on the segment midpoint, with a unit axis along the segment
            // and length xlen.
            double mx = 0.5 * (p1.x + p2.x);
            double my = 0.5 * (p1.y + p2.y);        
            
            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;
            double pz = 0.0;
            double xlen = Math.sqrt(dx*dx+dy*dy);
            if(xlen != 0.0) {
                double invLen = 1.0 / xlen;
                dx *= invLen; dy *= invLen;
            }
            else {
                // A zero-length segment becomes a capsule of length 1 along z, which in the z=0
                // plane acts as a circle of the given radius around the point.
                dx = dy = 0.0;
                pz = xlen = 1.0;
            }

            if (!Inter3D.rayCapsuleIsect(pt.x, pt.y, 0, dir.x, dir.y, 0, mx, my, 0, dx, dy, pz, xlen, radius, t, epsilon))
                return false;
            // Tangential grazes, where entry and exit agree within epsilon, count as misses.
            if (theUtil.eq(t[0], t[1], epsilon))
                return false;
            return true;
        }
    }

    /**
     * Projects pt, segA, and segB into the xy plane and returns intersections of that line segment inside the capsule
     */
    private static double[] lineSegCapsuleIsect2d(Point3d pt, Point3d dest, Point3d segA, Point3d segB, double radius, double epsilon) {
        // dir spans pt to dest, so parameters 0 and 1 are the segment ends; for example raw [-0.3,
        // 0.4] is clamped to [0, 0.4].
        Vector3d dir = Inter.vector(pt, dest);
        double []t = new double[2];
        if(!movingSphereLineSegIsect2d(pt, radius, dir, segA, segB, t, epsilon))
            return null;

        thunderheadeng.geometry.Util.clampTs(t, 0.0, 1.0);

        // Null if clamping collapses the overlap, for example when the whole overlap lies before
        // pt.
        if(theUtil.eq(t[0], t[1], epsilon))
            return null;

        assert(t[0] < t[1]);
        return t;
    }

    /**
     * Returns the squared distance between two points in the xy plane.
     */
    private static double distSq2d(Point3d p1, Point3d p2) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        return dx*dx+dy*dy;
    }

    // TODO: Link to navgraph rather than passing in
    // TODO: Cop touched / border surface cases are not properly handled.
    // TODO: Respect tolerance.
    // TODO: Handle epsilon cases
    public EdgeCrossing getCrossedEdges(Tri startTri, Point3d pt, final Vector3d vel, final Predicate<PathChange> edgeFilter, double tMax) throws CrossedEdgesException {
        try {
            return getCrossedEdgesImpl(startTri, pt, vel, edgeFilter, tMax);
        }
        catch (CrossedEdgesException cee) {
            cee.printStackTrace();
            throw cee;
        }
    }

    /**
     * Follows the straight path from pt to dest = pt + vel*tMax through the triangles, chaining an
     * EdgeCrossing per edge crossed. It returns the newest crossing once a crossing is terminal or
     * its triangle holds dest, and null when dest already lies in startTri. When the search runs
     * out it throws CrossedEdgesException.
     */
    private EdgeCrossing getCrossedEdgesImpl(Tri startTri, Point3d pt, final Vector3d vel, final Predicate<PathChange> edgeFilter, double tMax) throws CrossedEdgesException {
        // TODO: Pooling.
        if (tMax == Double.MAX_VALUE) {
            // An unbounded tMax becomes 1.5 model diagonals of travel, putting dest past the mesh;
            // for example extents 100 and speed 2 give tMax 75, a path of 150.
            tMax = getModelExtents() * 1.5 / vel.length();
        }

        // Get dest (for cop edge case)
        Point3d dest = Util3D.linePoint(pt, vel, tMax);

        // Check for endpoint case.
        if (startTri.containsExact(dest))
            return null;

        // TODO: Use pool
        double []t = new double[2];

        Set<Tri> visited = new IdentityHashSet<Tri>();
        Deque<EdgeCrossNode> queue = new ArrayDeque<EdgeCrossNode>();
        // push and pop make this a stack, so the search follows one chain of triangles
        // depth-first.
        queue.push(new EdgeCrossNode(startTri, null));

        PathChange change = new PathChange();

        while(!queue.isEmpty()) {
            EdgeCrossNode ecn = queue.pop();
            Tri tri = ecn.tri;

            // If we've already processed our edge, stop.
            if(!visited.add(tri))
                continue;

            for(int i=0; i<3; ++i) {
                Tri nextTri = tri.t[i];

                // TODO: May not need to fully disallow staying in the same triangle in some cases.
                if(nextTri != null && visited.contains(nextTri))
                    continue;

                WingedEdgeUse use = tri.eu[i];

                // The first step is tested as a segment, later steps as a line against the edge.
                CopLineLine clResult;
                if(ecn.crossing == null) {
                    clResult = copLineSegLineSegExact(pt, dest, use.wedge.base.n1.p, use.wedge.base.n2.p, t);
                }
                else {
                    clResult = copLineLineSegExact(pt, dest, use.wedge.base.n1.p, use.wedge.base.n2.p, t);
                }
                                        
                if(clResult == CopLineLine.INTERSECT) {
                    // t[0] is the fraction of pt-to-dest, so scaling by tMax gives time in units
                    // of vel; for example 0.2 of a 75 tMax is time 15.
                    double enter = t[0] * tMax; // TODO: Normalize vel?
                    if(enter < 0.0) {
                        enter = 0.0;
                    }
                    
                    // t[1] is the position along the edge, already snapped or clamped to [0,1] by
                    // the intersection helpers.
                    Point3d isect = Util3D.linesegPoint(use.wedge.base.n1.p, use.wedge.base.n2.p, t[1]);
                    
                    EdgeCrossing.Type response;
                    
                    // TODO: IsBoundaryHit - non circular version (0,0 as pt?).
                    if(isBoundaryHit(use.wedge, edgeFilter, change, nextTri, pt, vel, 0.0, enter))
                        response = EdgeCrossing.Type.BOUNDARY;
                    else if(use.wedge.isExit())
                        response = EdgeCrossing.Type.EXIT;
                    else
                        response = EdgeCrossing.Type.CROSS;

                    // An edge with no triangle beyond it records the current triangle as the entry
                    // triangle.
                    Tri next = nextTri != null ? nextTri : tri;
                    EdgeCrossing crossing = new EdgeCrossing(ecn.crossing, use.wedge, isect, next, dest, new Vector3d(vel), enter, response);

                    // finalizeCrossings turns the stored velocities into per-leg tangent
                    // velocities before the chain is returned.
                    if(response.terminal || nextTri.containsExact(dest)) {
                        // Finish calculating velocities and return our crossing info.
                        crossing.finalizeCrossings();
                        return crossing;
                    }

                    // When the first step starts exactly on this edge, the descent is skipped if
                    // dest lies on the positive orient2d side of the edge use's n1-to-n2.
                    if(ecn.crossing == null && t[0] == 0.0) {
                        // Check for out of bound edge descent
                        Point3d n1pt = use.n1().p;
                        Point3d n2pt = use.n2().p;
                        if(GeomTests.orient2d(n1pt.x, n1pt.y, n2pt.x, n2pt.y, dest.x, dest.y) > 0.0)
                            continue;
                    }

                    // The new node carries this crossing, which becomes the parent of any crossing
                    // found from nextTri.
                    queue.push(new EdgeCrossNode(nextTri, crossing));
                }
                else if(clResult == CopLineLine.COLINEAR) {
                    // TODO: Descent (0/0 intersection error).
                    visited.add(nextTri);
                    continue;
                }
            }
        }

        // Reached only when every reachable branch ends without a terminal crossing or the dest
        // triangle.
        throw new CrossedEdgesException();
    }

    // TODO: All linesegment line tests for exact.
    private static CopLineLine copLineLineSegExact(Point3d lineA, Point3d lineB, Point3d segA, Point3d segB, double[] t) {
        // No intersection case
        double sign1 = GeomTests.orient2d(lineA.x, lineA.y, lineB.x, lineB.y, segA.x, segA.y);
        double sign2 = GeomTests.orient2d(lineA.x, lineA.y, lineB.x, lineB.y, segB.x, segB.y);

        if((sign1 < 0.0 && sign2 < 0.0) || (sign1 > 0.0 && sign2 > 0.0))
            return CopLineLine.NO_INTERSECT;

        if(sign1 == 0.0 && sign2 == 0.0)
            return CopLineLine.COLINEAR;

        if(!Inter2D.isectLineLine(lineA.x, lineA.y, lineB.x-lineA.x, lineB.y-lineA.y, segA.x, segA.y, segB.x-segA.x, segB.y-segA.y, 0.0, t))
            return CopLineLine.NO_INTERSECT;

        // Do hack to make sure intersections for lines are matched.
        if(sign1 == 0.0)
            t[1] = 0.0;
        else if(sign2 == 0.0)
            t[1] = 1.0;
        else {
            if(t[1] < 0.0)
                t[1] = 0.0;
            else if(t[1] > 1.0)
                t[1] = 1.0;
        }

        return CopLineLine.INTERSECT;
    }

    /**
     * Intersects segment l1-l2 with segment s1-s2. The segments must straddle each other by exact
     * orient2d signs, zeros included, in both directions. t[0] on l and t[1] on s are then snapped
     * to an end whose sign is zero, or else clamped to [0,1], so touching cases agree with the
     * orientation tests.
     */
    private static CopLineLine copLineSegLineSegExact(Point3d l1, Point3d l2, Point3d s1, Point3d s2, double[] t) {
        // Get orientation of pt relative to segment.
        double sign1 = GeomTests.orient2d(s1.x, s1.y, s2.x, s2.y, l1.x, l1.y);
        double sign2 = GeomTests.orient2d(s1.x, s1.y, s2.x, s2.y, l2.x, l2.y);

        // No possible intersection (-/- and +/+ cases).
        if((sign1 < 0.0 && sign2 < 0.0) || (sign1 > 0.0 && sign2 > 0.0))
            return CopLineLine.NO_INTERSECT;

        // Colinear case (0/0).
        if(sign1 == 0.0 && sign2 == 0.0)
            return CopLineLine.COLINEAR;

        // Check against edge
        double sxd1 = GeomTests.orient2d(l1.x, l1.y, l2.x, l2.y, s1.x, s1.y);
        double sxd2 = GeomTests.orient2d(l1.x, l1.y, l2.x, l2.y, s2.x, s2.y);

        assert(sxd1 != 0.0 || sxd2 != 0.0);

        // The straddle test accepts zero on either side, so a path that passes exactly through an
        // edge endpoint still intersects.
        if((sxd1 >= 0.0 && sxd2 <= 0.0) || (sxd1 <= 0.0 && sxd2 >= 0.0)) {
            // Get t
            if(!Inter2D.isectLineLine(l1.x, l1.y, l2.x-l1.x, l2.y-l1.y, s1.x, s1.y, s2.x-s1.x, s2.y-s1.y, 0.0, t))
                return CopLineLine.NO_INTERSECT;

            // Do hack to make sure intersections for lines are matched and colinear edge issues don't arise from the line seg perspective.
            if(sign1 == 0.0)
                t[0] = 0.0;
            else if(sign2 == 0.0)
                t[0] = 1.0;
            else if(t[0] < 0.0)
                t[0] = 0.0;
            else if(t[0] > 1.0)
                t[0] = 1.0;
            
            if(sxd1 == 0.0)
                t[1] = 0.0;
            else if(sxd2 == 0.0)
                t[1] = 1.0;
            else if(t[1] < 0.0)
                t[1] = 0.0;
            else if(t[1] > 1.0)
                t[1] = 1.0;
            
            return CopLineLine.INTERSECT;
        }

        return CopLineLine.NO_INTERSECT;
    }

    /**
     * Result of the exact segment tests: colinear overlap, a proper or touching intersection, or
     * none.
     */
    private enum CopLineLine { COLINEAR, INTERSECT, NO_INTERSECT };
    
    /**
     * Intersects the line (x1, y1) + t * (dx1, dy1) with the line (x2, y2) + u * (dx2, dy2).
     * t is returned in result[0] and u in result[1]. Returns false if the lines are parallel.
     */
    private static boolean isectLineLine(double x1, double y1, double dx1, double dy1, double x2, double y2, double dx2, double dy2, double[]result) {
        // Solves both parametric equations by Cramer's rule. Example: (0,0)+t(1,0) against
        // (2,-1)+u(0,1) gives det 1, t 2 and u 1, meeting at (2,0).
        assert(result.length >= 2);
        double det = dy2 * dx1 - dx2 * dy1;

        // Near-parallel lines are re-solved in BigDecimal; if that throws, the double formula
        // below is used unless det is exactly zero.
        if(theUtil.eq0(det, 1e-8)) {
            // HACK: Compute via BigDecimal (need to make sure the two code paths agree)
            try {
                return isectLineLineBig(x1, y1, dx1, dy1, x2, y2, dx2, dy2, result);
            } 
            catch (Throwable ex) {
                // Fall back to the double computation unless exactly parallel.
                if(det == 0.0)
                    return false;
            }
        }

        double invDet = 1.0 / det;

        double vy1 = y1 - y2;
        double vx1 = x1 - x2;

        double t = (dx2 * vy1 - dy2 * vx1) * invDet;
        double u = (dx1 * vy1 - dy1 * vx1) * invDet;

        result[0] = t;
        result[1] = u;

        return true;
    }


    // HACK - Exact fallback for nearly parallel lines.
    private static boolean isectLineLineBig(double x1, double y1, double dx1, double dy1, double x2, double y2, double dx2, double dy2, double result[]) throws ArithmeticException {
        MathContext context = MathContext.UNLIMITED;
        BigDecimal px1 = BigDecimal.valueOf(x1);
        BigDecimal py1 = BigDecimal.valueOf(y1);
        BigDecimal pdx1 = BigDecimal.valueOf(dx1);
        BigDecimal pdy1 = BigDecimal.valueOf(dy1);

        BigDecimal px2 = BigDecimal.valueOf(x2);
        BigDecimal py2 = BigDecimal.valueOf(y2);
        BigDecimal pdx2 = BigDecimal.valueOf(dx2);
        BigDecimal pdy2 = BigDecimal.valueOf(dy2);

        BigDecimal det = pdy2.multiply(pdx1, context).subtract(pdx2.multiply(pdy1, context), context);

        if(det.compareTo(BigDecimal.ZERO) == 0)
            return false;

        BigDecimal pdy0 = py1.subtract(py2, context);
        BigDecimal pdx0 = px1.subtract(px2, context);

        BigDecimal t = pdx2.multiply(pdy0, context).subtract(pdy2.multiply(pdx0, context), context);
        BigDecimal u = pdx1.multiply(pdy0, context).subtract(pdy1.multiply(pdx0, context), context);

        t = t.divide(det, MathContext.DECIMAL128);
        u = u.divide(det, MathContext.DECIMAL128);

        result[0] = t.doubleValue();
        result[1] = u.doubleValue();

        return true;
    }

    /**
     * Meets the line through `from` along dir with the triangle's plane and keeps the point only
     * if the triangle contains it; a null plane intersection returns null.
     */
    private static Point3d lineTriIntersection(Point3d from, Vector3d dir, Tri t) {
        // Intersect with plane
        Point3d p = Inter.linePlane(from, dir, t.plane, 0.0);
        if (p == null)
            return null;

        // Return containment
        return t.containsExact(p) ? p : null;
    }

    /**
     * Accepts a change only when both the boundary-rejecting edge filter and p accept it.
     */
    private static Predicate<PathChange> rejectBoundaries(Predicate<PathChange> p) {
        return Predicates.and(PathFilters.filterEdges(EdgeFilters.rejectAllBoundaries()), p);
    }
    
    
      
    public boolean isPathObstructed(TriPoint start, TriPoint dest, double radius, Predicate<WingedEdge> allowCross) {
        return isPathObstructed(start.tri, start.p, dest.tri, dest.p, radius, allowCross);
    }
    
    /**
     * Classifies a direction rather than a point: positive picks t1, negative t2, and zero within
     * epsilon gives null.
     */
    public static Tri whichSide(WingedEdge edge, Vector3d v, double epsilon) {
        double side = edge.whichSide(v, epsilon);
        if(side == 0.0)
            return null;
        
        if(side > 0.0)
            return edge.t1;
        
        return edge.t2;
    }
    
    /**
     * Sweeps a circle of the given radius in a straight line from pt toward destPt, depth-first
     * through the triangles. It records the dest triangle, or with no dest the triangle containing
     * destPt, along with its distance along the path. A blocking edge entered before that distance
     * clears the record. The result is obstructed when no dest triangle was reached, or, without a
     * dest, when some blocking hit was recorded.
     */
    private boolean isPathObstructed(Tri start, final Point3d pt, Tri dest, final Point3d destPt, final double radius, Predicate<WingedEdge> allowCross) {
        double []t = new double[2];
        Set<Tri> visited = new LinkedIdentityHashSet<Tri>();
        // The direction is adjusted against start's plane by projectAlongZEq and then made unit
        // length, so the sweep parameters below are distances along it.
        Vector3d imm = Util3D.vector(pt, destPt);
        Util.projectAlongZEq(start.plane, imm);

        // Zero length means pt and destPt share xy; then only the edge shared by start and dest is
        // judged.
        if (Util.safeNormalize(imm, 1e-9) == 0.0) {
            if (start == dest || start == null || dest == null) {
                // if we're in one cell or don't have a dest, nothing obstructs
                return false;
            }

            // else check the edge shared with the dest tri
            WingedEdge wedge = Util.getSharedEdge(start, dest);
            if (wedge == null) {
                return false;
            }

            return (wedge.isBoundary() || !allowCross.test(wedge));
        }

        Tri min = null;
        double minT = Double.POSITIVE_INFINITY;

        Stack<Tri> queue = new Stack<Tri>();
        queue.add(start);

        PathChange change = new PathChange();
        while(!queue.isEmpty()) {
            Tri t0 = queue.pop();
            visited.add(t0);
            
            // potT is the distance along imm to destPt; the smallest one wins if the dest triangle
            // is reached more than once.
            if(dest != null ? (t0 == dest) : Inter.pointOnPoly(destPt, t0.plane, TRI_EPSILON, t0.v[0].p, t0.v[1].p, t0.v[2].p)) {
                double potT = Util3D.tOnLine(pt, imm, destPt);
                if(potT < minT) {
                    min = t0;
                    minT = potT;
                }
            }
            
            for(int i=0; i<3; ++i) {
                Tri tn = t0.t[i];
                WingedEdgeUse wu = t0.eu[i];
                
                if(tn != null && visited.contains(tn))
                    continue;
                
                // Exit edges are never swept across or treated as blocking here.
                if (wu.wedge.isExit())
                    continue;
                
                if(!movingSphereLineSegIsect2d(pt, radius, imm, wu.wedge.base.n1.p, wu.wedge.base.n2.p, t, TRI_EPSILON))
                    continue;
                
                double enter = t[0];
                double exit =  t[1];
                
                if(theUtil.ge(enter, minT, TRI_EPSILON))
                    continue;

                if(theUtil.lt0(exit, TRI_EPSILON) || (theUtil.eq0(exit, TRI_EPSILON) && radius != 0.0))
                    continue;
                
                // Intersect along path (tangentially or more)
                if(!wu.wedge.isBoundary() && (allowCross.test(wu.wedge) || (min != null && theUtil.eq((enter + exit) * 0.5, minT, TRI_EPSILON)))) {
                    // Descend into tri from wu.wedge
                    assert(tn != null);
                    queue.add(tn);
                }
                else if(enter < minT && isBoundaryHit(wu.wedge, Filters.acceptAll(PathChange.class), change, tn, pt, imm, radius, enter)) {
                    min = null;
                    minT = enter;
                }
            }
        }
        
        if(dest != null && min == null)
            return true;

        if(min != null)
            return false;

        // Only reached when dest is null and no triangle containing destPt was recorded; then any
        // finite minT came from a blocking hit.
        return !Double.isInfinite(minT);
    }
    
    // Assumes tri is the triangle orthogonal in Z hit by vel if moved by delta.
    // Returns the amount moved by the capsule (whole radius)
    public double traceMovingSphere(TriPoint out, TriPoint inTriPt, double radius, Vector3d vel, Predicate<PathChange> edgeFilter, double delta) {
        // TODO: Check when correct so that we don't descend into nodes in here

        Vector3d zVel = Util.projectAlongZ(inTriPt.tri.plane, vel);
        EdgeCrossing crossing = null;
        
        try {
            // TODO: Make this part of the PathChange structure
            crossing = getCrossedEdges(inTriPt.tri, inTriPt.p, zVel, edgeFilter, delta);
        } 
        catch (CrossedEdgesException ex) {
            // A failed walk counts as no movement.
            return 0.0;
        }

        // A terminal crossing caps the boundary search at the moment the path leaves or hits
        // something.
        if(crossing != null && crossing.type.terminal)
            delta = crossing.t;

        EdgeCrossing bound = getBoundaryHit(inTriPt.tri, inTriPt.p, zVel, radius, edgeFilter, delta);

        // No wall within the allowed time gives positive infinity, and out is left untouched.
        if(bound == null)
            return Double.POSITIVE_INFINITY;

        EdgeCrossing pec = crossing;
        
        // Go back to the edge crossing most closely before the wall collision
        while(pec != null && pec.t >= bound.t) {
            pec = pec.parent;
        }
        
        // Advance from that crossing along its direction up to the collision
        TriPoint startPt;
        Vector3d dir;
        double startT;
        if(pec == null) {
            startPt = inTriPt;
            dir = zVel;
            startT = 0.0;
        }
        else {
            startPt = pec.enterLoc;
            dir = pec.tangentVel;
            startT = pec.t;
        }

        // TODO: Incorporate location resolution.
        double intT = bound.t - startT;
        // Example: crossings at 0.3 and 0.7 and a hit at 0.5 select the 0.3 crossing, and out
        // becomes its entry point plus its tangent velocity times 0.2.
        if (intT != 0.0) {
            out.p = Util3D.add(startPt.p, Util3D.scale(dir, intT));
            out.tri = startPt.tri;
        }
        else {
            // A hit at exactly the start time of the chosen leg copies the input point and
            // triangle instead.
            out.set(inTriPt.tri, inTriPt.p);
        }

        return bound.t;
    }

    /**
     * An edge with no split entry, such as a boundary edge or one untouched by trimming, counts as
     * travellable; otherwise it needs at least one travellable interval.
     */
    public boolean isEdgeTravellable(WingedEdge wedge, double radius) {
        SplitEdge[] splits = getShortenedEdges(radius);
        assert(splits != null);
        SplitEdge split = splits[wedge.id];
        return split == null ? true : split.splits.length > 0;
    }
    
    /**
     * Moves pt to the nearest travellable part of the edge for this radius, returns pt unchanged
     * when the edge has no trimming, and returns null when no part is travellable.
     */
    public TriPoint getUnobstructedPointOnEdge(double radius, TriPoint pt, WingedEdge edge) {
        SplitEdge se = getShortenedEdge(radius, edge);
        if(se == null)
            return pt;
        
        Point3d newPt = se.findClosest(pt.p);
        return newPt == null ? null : new TriPoint(pt.tri, newPt);
    }
    
    public SplitEdge getShortenedEdge(double radius, WingedEdge edge) {
        SplitEdge[] splits = getShortenedEdges(radius);
        assert(splits != null);
        return splits[edge.id];
    }
    
    /**
     * Projects point down along Z onto the nearest triangle. If that triangle is vertical, attempts to find
     * the nearest point below point on an edge of a surrounding non-vertical triangle.
     * If there is no viable edge, null is returned.
     */
    public TriPoint projectToMesh(Point3d point) {
        // The test passes every box whose xy range holds the point, so triangles both above and
        // below it are considered.
        PtBBIntersectTest test = new PtBBIntersectTest(point);
        PtBBIntersectResult result = new PtBBIntersectResult(point);
        
        try {
            // The result object throws CancellationException on a hit within TRI_EPSILON in z,
            // ending the search early.
            d_triFinder.find(test, result);
        }
        catch (CancellationException ce) {
            // Stopped early on an exact hit.
        }
        
        if(result.ptMap.isEmpty()) {
            System.err.println("projectToMesh failed for " + point);
            return null;
        }
        
        // ptMap is a TreeMap keyed by z distance, so the first entry is the closest triangle
        // vertically.
        TriPoint min = result.ptMap.values().iterator().next();
        
        // If the tri isn't vertical, return this TriPoint.
        if(!theUtil.eq0(min.tri.plane.getNormal().z, TRI_EPSILON))
            return min;
        
        // Search surrounding area for a non-vertical tri to descend
        
        double closestT = Double.NaN;
        Tri closestTri = null;
        int closestIndex = -1;
        // Only edges within 0.01 in xy (a squared distance of 0.0001) are candidates.
        double closestSq = 0.0001;
        
        Deque<Tri> triStack = new ArrayDeque<Tri>();
        IdSet<Tri> tested = new IdSet<Tri>();
        triStack.push(min.tri);
        tested.add(min.tri);
        // Floods through connected vertical triangles; the first non-vertical neighbours reached
        // have their non-boundary edges measured against the point in xy.
        while(!triStack.isEmpty()) {
            Tri top = triStack.pop();
            for(int i=0;i<3;++i) {
                Tri t0 = top.eu[i].wedge.getAdjTri(top);
                if(t0 == null || !tested.add(t0))
                    continue;
                
                if(theUtil.eq0(t0.plane.getNormal().z, TRI_EPSILON)) {
                    triStack.push(t0);
                }
                else {
                    for(int j=0;j<3;++j) {
                        WingedEdgeUse e0 = t0.eu[j];
                        if(e0.wedge.isBoundary())
                            continue;

                        Point3d pa = e0.n1().p;
                        Point3d pb = e0.n2().p;
                        double testClosestSq = Inter2D.distSqToNearestPtOnLineSeg(pa.x, pa.y, pb.x, pb.y, point.x, point.y);
                        if(testClosestSq < closestSq) {
                            closestSq = testClosestSq;
                            closestTri = t0;
                            closestIndex = j;
                            closestT = Inter2D.nearestTOnLineSeg(point.x, point.y, pa.x, pa.y, pb.x, pb.y);
                        }
                    }
                }
            }
        }
        
        if(closestTri == null)
            return null;
        
        // Return our edge point
        Point3d edgePt = closestTri.eu[closestIndex].get(closestT);
        if(closestTri.containsExact(edgePt))
            return new TriPoint(closestTri, edgePt);
        
        Vector3d descend = null;
        
        // TODO: Different edge point resolver
        if(!theUtil.eq0(closestT, TRI_EPSILON) && !theUtil.eq(closestT, 1.0, TRI_EPSILON)) {
            WingedEdgeUse e0 = closestTri.eu[closestIndex];
            Vector3d udir = Util3D.vector(e0.n1().p, e0.n2().p);
            descend = Util3D.cross(closestTri.normal, udir);
            descend.normalize();
        }
        else {
            // Get edge weight sum for tri
            int closestVert = theUtil.eq0(closestT, TRI_EPSILON) ? closestIndex : (closestIndex + 1) % 3;
            Vector3d wdir = Util3D.vector(closestTri.eu[(closestVert+2)%3].n2().p, closestTri.eu[(closestVert+2)%3].n1().p);
            Vector3d vdir = Util3D.vector(closestTri.eu[closestVert].n1().p, closestTri.eu[closestVert].n2().p);
            
            descend = Util3D.add(wdir, vdir);
            descend.normalize();
        }
        
        // TODO: Add descent criteria for boundaries, make this deterministic - as is it's often out of reasonable tolerances
        for(int i=1;i<10;++i) {
            Point3d pt = Util3D.linePoint(edgePt, descend, i * 0.00000001);
            
            if(closestTri.containsExact(pt)) {
                return new TriPoint(closestTri, pt);
            }
        }
        
        System.err.println("projectToMesh failed for " + point);
        
        return null;
    }
    
    /**
     * Keeps the direction from leg to goal but stretches it by vel's length; for example a
     * distance of 3 and a speed of 1 give length 4.
     */
    private static Vector3d addToGoalDir(Point3d leg, Point3d goal, Vector3d vel) {
        Vector3d retval = Inter.vector(leg, goal);
        double dist = retval.length() + vel.length();
        retval.normalize();
        retval.scale(dist);
        return retval;
    }
    
    /**
     * Pops the whole stack: the first point sets the direction from start, and the length is the
     * total polyline length. Example: start (0,0), then (3,4), then (3,10) gives direction
     * (0.6,0.8) scaled to 5+6=11.
     */
    private static Vector3d calcGoalDir(Point3d start, Stack<Point3d> path) {
        assert(!path.isEmpty());
        Point3d last, next;
        last = path.pop();
        Vector3d retval = new Vector3d();
        retval.sub(last, start);
        double len = retval.length();
        while(!path.isEmpty()) {
            next = path.pop();
            len += last.distance(next);
            last = next;
        }
        retval.normalize();
        retval.scale(len);
        return retval;
    }
    
    /**
     * Calculates the direction to goal from a moving segment, ie from running through a door, along a wall, etc.
     */
    private static Vector3d dirToGoalThroughEdge(Point3d start, Point3d edgePt0, Point3d edgePt1, Vector3d edgeVel0, Vector3d edgeVel1, double epsilon) {
        boolean v0 = edgeVel0.equals(ZERO_PT);
        boolean v1 = edgeVel1.equals(ZERO_PT);
        
        // Both edge ends stationary: head for the nearest point of the edge. With one end
        // stationary, head for that end.
        if(v0 && v1) {
            Point3d pt = Inter.nearPointOnLineSeg(start, edgePt0, edgePt1);
            Vector3d result = new Vector3d();
            result.sub(pt, start);
            return result;
        }
        else if(v0) {
            Vector3d result = new Vector3d();
            result.sub(edgePt0, start);
            return result;

        }
        else if(v1) {
            Vector3d result = new Vector3d();
            result.sub(edgePt1, start);
            return result;
        }
        
        // if vels not aligned, add ray of intersection closest to origin
        assert(edgeVel0.dot(edgeVel1) >= 0.0);
        
        Point3d lpt0 = new Point3d();
        lpt0.add(edgePt0, edgeVel0);
        Point3d lpt1 = new Point3d();
        lpt1.add(edgePt1, edgeVel1);
        
        // Do line line test
        Stack<Point3d> path = new Stack<Point3d>();
        // Both ends land on the same point after one step of their velocities, so that point is
        // the only waypoint.
        if(lpt0.equals(lpt1)) {
            // Don't bother with the projection
            path.push(lpt0);
        }
        else {
            Point3d isect = new Point3d();
            // The tolerance scales with the squared length of the edge.
            if(!Inter.lineLineProximity(edgePt0, edgeVel0, edgePt1, edgeVel1, isect, null, epsilon * edgePt0.distanceSquared(edgePt1))) {
                Point3d ptOnLine = Inter.nearPointOnLineSeg(start, lpt0, lpt1);
                path.push(ptOnLine);
            }
            else if(edgePt0.distance(isect) <= edgeVel0.length()) {
                // TODO: push(0,1) for drift
                path.push(lpt0);
                path.push(isect);
            }
            else {
                Point3d ptOnLine = Inter.nearPointOnLineSeg(start, lpt0, lpt1);
                path.push(ptOnLine);
            }
        }
        
        // Intersect line segment and behind conesight
        Point3d peek = path.peek();
        Point3d isect = new Point3d();
        // If the line of sight to the top waypoint crosses the edge, that crossing becomes the
        // first leg; otherwise the shorter of the two stretched end directions is returned.
        if(Inter.lineSegLineSegProximity(edgePt0, edgePt1, start, peek, isect, null, 0.0)) {
            path.push(isect);
        }
        else {
            // Intersect cone with conesight
            Vector3d side0 = addToGoalDir(start, edgePt0, edgeVel0);
            Vector3d side1 = addToGoalDir(start, edgePt1, edgeVel1);
            return side0.lengthSquared() <= side1.lengthSquared() ? side0 : side1;
        }
        
        return calcGoalDir(start, path);
    }
    
    /**
     * False when any boundary edge touches the vertex, checked over every edge of every incident
     * triangle.
     */
    private static boolean isEdgeMergeableVert(Vertex vert) {
        for(Tri t : vert.t) {
            for(WingedEdgeUse u : t.eu) {
                if((u.wedge.base.n1 == vert || u.wedge.base.n2 == vert) && u.wedge.isBoundary())
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * An edge blocks when it is a mesh boundary, an exit whose node traverseNode rejects, or a
     * door whose node is closed and accepted by closedNode.
     */
    public static boolean isBoundary(WingedEdge edge, Predicate<ANode> traverseNode, Predicate<ANode> closedNode) {
        // TODO: For NG, base on last predicate - may want to redo this.
        return edge.isBoundary() || (edge.isExit() && !traverseNode.test(edge.data.node)) || (edge.isDoor() && edge.data.node.isClosed() && closedNode.test(edge.data.node));
    }
    
    // TODO: Respect tolerance.
    private static Vertex[] mergeEdges(Vertex[] v0, Vertex[] v1) {
        // Get shared vertex
        Vertex sv;
        if(v0[0] == v1[0] || v0[0] == v1[1])
            sv = v0[0];
        else if(v0[1] == v1[0] || v0[1] == v1[1])
            sv = v0[1];
        else
            return null;

        // If it's on a boundary, we don't want to merge it.
        if(!isEdgeMergeableVert(sv))
            return null;
        
        // Get if collinear
        Vector3d v00 = Inter.normalize(Util3D.vectorN(v0[0].p, v0[1].p));
        Vector3d v11 = Inter.normalize(Util3D.vectorN(v1[0].p, v1[1].p));
        double dot = Math.abs(v00.dot(v11));
        
        if(!theUtil.eq(dot, 1.0, 1e-9))
            return null;
        
        // Get outermost verts
        Vertex nv0 = sv == v0[0] ? v0[1] : v0[0];
        Vertex nv1 = sv == v1[0] ? v1[1] : v1[0];
        
        return new Vertex[] {nv0, nv1};
    }
    
    // TODO: Not the most efficient thing ever...
    
    public List<WingedEdge> getGoalEdges(ANode node) {
        // Scans every edge linearly; a null node matches every exit-door edge.
        List<WingedEdge> result = new ArrayList<WingedEdge>();
        for(WingedEdge edge : d_edges) {
            EdgeData data = edge.data;
            // TODO: Sharing the same ANode for both NextNode and NodeGraph can be problematic when the node is a kiosk.
            if((node == null || node == data.node) && data.type == EdgeData.EDGE_EXIT_DOOR) {
                result.add(edge);
            }
        }
        return result;
    }
    
    /**
     * Replaces out's contents with the result of getGoalEdges(node).
     */
    private void getGoalEdges(List<WingedEdge> out, ANode node) {
        // TODO: Cache this / use Pair
        out.clear();
        out.addAll(getGoalEdges(node));
    }
    
    /**
     * Corners are checked first because a point at a corner is also on two edges; a corner returns
     * the vertex's own triangle array, shared rather than copied.
     */
    public Tri[] getTouchingTris(Tri tri, Point3d pt) {
        for(Vertex v0 : tri.v) {
            if(pt.epsilonEquals(v0.p, TRI_EPSILON))
                return v0.t;
        }
        
        for(int i=0; i<3; ++i) {
            WingedEdge edge = tri.eu[i].wedge;
            if(Inter.nearDistToLineSeg(pt, edge.base.n1.p, edge.base.n2.p) < TRI_EPSILON)  {
                Tri adjTri = edge.getAdjTri(tri);
                if(adjTri != null)
                    return new Tri[] {tri, adjTri};
                return new Tri[] {tri};
            }
        }
        
        return new Tri[] {tri};
    }
    
    /**
     * At a corner, returns for each incident triangle its edge of the same index as that corner,
     * one TriEdge each. Near an edge, it returns that edge paired with the triangle and its
     * neighbour, and otherwise an empty array.
     */
    public static TriEdge[] getTouchingEdges(Tri tri, Point3d pt) {
        for(Vertex v0 : tri.v) {
            if(pt.epsilonEquals(v0.p, TRI_EPSILON)) {
                TriEdge[] result = new TriEdge[v0.t.length];
                for(int i=0; i<v0.t.length; ++i) {
                    Tri next = v0.t[i];
                    WingedEdge edge;
                    if(v0 == next.v[0])
                        edge = next.eu[0].wedge;
                    else if(v0 == next.v[1])
                        edge = next.eu[1].wedge;
                    else
                        edge = next.eu[2].wedge;
                    
                    result[i] = new TriEdge(next, edge);
                }
                return result;
            }
        }
        
        for(int i=0; i<3; ++i) {
            WingedEdge edge = tri.eu[i].wedge;
            if(Inter.nearDistToLineSeg(pt, edge.base.n1.p, edge.base.n2.p) < TRI_EPSILON) {
                Tri adjTri = edge.getAdjTri(tri);
                TriEdge tedge0 = new TriEdge(tri, edge);
                if(adjTri != null) {
                    TriEdge tedge1 = new TriEdge(adjTri, edge);
                    return new TriEdge[] {tedge0, tedge1};
                }
                return new TriEdge[] {tedge0};
            }
        }
        
        return new TriEdge[0];
    }
    
    /**
     * Nodes of the touching triangles with duplicates removed by equals, in first-seen order.
     */
    public ANode[] getTouchingNodes(Tri tri, Point3d pt) {
        Tri[] tris = getTouchingTris(tri, pt);
        List<ANode> nodes = new ArrayList<ANode>();
        for(Tri t : tris) {
            if(!nodes.contains(t.node))
                nodes.add(t.node);
        }
        return nodes.toArray(new ANode[nodes.size()]);
    }
    
    public Vertex[] getVerts() {
        return d_verts;
    }

    public WingedEdge[] getEdges() {
        return d_edges;
    }

    public Tri[] getTris() {
        return d_tris;
    }

    /**
     * Looks up the trimming stored for the snapped radius from getCachedRadius.
     */
    public SplitEdge[] getShortenedEdges(double radius) {
        return d_trimmedMeshes.get(getCachedRadius(radius));
    }
    
    /**
     * Picks the smallest stored radius at or above the request, else the largest. With {0.2, 0.5}
     * stored, 0.1 maps to 0.2, and both 0.3 and 0.7 map to 0.5. With nothing stored, lastEntry()
     * is null and the call throws.
     */
    public double getCachedRadius(double radius) {
        Map.Entry<Double, SplitEdge[]> entry = d_trimmedMeshes.ceilingEntry(radius);
        return (entry != null) ? entry.getKey() : d_trimmedMeshes.lastEntry().getKey();
    }

    /**
     * An untrimmed edge returns its full endpoints; a trimmed one returns the travellable piece
     * chosen for pt, or null if none remains.
     */
    public Point3d[] getEdgeSegment(WingedEdge edge, Point3d pt, double radius) {
        SplitEdge se = getShortenedEdges(radius)[edge.id];
        return se == null ? new Point3d[] {edge.base.n1.p, edge.base.n2.p} : se.findSegment(pt);
    }
    
    // TODO: This works only in NextNode case, does not take NG edges into account.
    public void shrinkInternalEdgesFromBoundary(Collection<Double> radii) {
        // Get a map of boundary segments for each radius.
        for(double radius : radii) {
            // Storing a radius already present replaces its earlier trimming.
            SplitEdge[] splits = shrinkInternalEdgesFromBoundary(radius);
            d_trimmedMeshes.put(radius, splits);
        }
    }
    
    
    private SplitEdge[] shrinkInternalEdgesFromBoundary(double radius) {
        // Boundary edges keep null entries; only internal edges are trimmed.
        SplitEdge[] splits = new SplitEdge[d_edges.length]; // Indexed by edge id.
        
        for(WingedEdge wedge : d_edges) {
            // TODO: pre-compute intersections of edges with eachother, add those as well... (Sort + uniq, no initial 0/1)
            if(!wedge.isBoundary())
                splits[wedge.id] = shrinkInternalEdgeFromBoundary(wedge, radius);
        }
        
        return splits;
    }
    
    private static Point3d pOnEdge(WingedEdge e, double t) {
        return Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t);
    }
    
    /**
     * Floods outward from the edge's triangles, testing each other edge once against a capsule of
     * the radius around the current, possibly shortened, edge segment. Each boundary edge it meets
     * adds a covered interval on this edge, and a cover touching an end pulls that end inward. The
     * remaining markers are turned into travellable intervals by convertToSplitEdge.
     */
    private SplitEdge shrinkInternalEdgeFromBoundary(WingedEdge wedge, double radius) {
        TreeMap<Double, List<WingedEdge>> ts = new TreeMap<Double, List<WingedEdge>>();
        
        // TODO: Use pre-computed edge intersections...
        double v0 = 0.0, v1 = 1.0;
        Point3d pt0 = wedge.base.n1.p, pt1 = wedge.base.n2.p;
        
        Stack<Tri> queue = new Stack<Tri>();
        Set<WingedEdge> checked = new IdentityHashSet<WingedEdge>();
        Set<Tri> hit = new IdentityHashSet<Tri>();
        
        if(wedge.t1 != null) queue.add(wedge.t1);
        if(wedge.t2 != null) queue.add(wedge.t2);
        
        while(!queue.isEmpty()) {
            Tri tri = queue.pop();
            
            if(!hit.add(tri))
                continue;
            
            for(int j=0; j<3; ++j) {
                WingedEdge toWedge = tri.eu[j].wedge;
                
                // checked is shared over the whole flood, so an edge seen from two triangles is
                // tested once.
                if(toWedge != wedge && checked.add(toWedge)) {
                    double []t = lineSegCapsuleIsect2d(pt0, pt1, toWedge.base.n1.p, toWedge.base.n2.p, radius, TRI_EPSILON);
                    if(t != null) {
                        

                        if(toWedge.isBoundary()) {
                            // Maps a parameter on the shortened segment back to the full edge; for
                            // example v0 0.2, v1 1.0 and t 0.5 give 0.6.
                            double p0 = (v1 - v0) * t[0] + v0;
                            double p1 = (v1 - v0) * t[1] + v0;
                            
                            if(t[0] == 0.0) {
                                p0 = 0.0;
                            }
                            
                            if(t[1] == 1.0) {
                                p1 = 1.0;
                            }
                            
                            addShrinkMarkers(ts, toWedge, p0, p1);

                            // A cover reaching the segment start moves v0 to the cover's end and
                            // recomputes pt0 for later capsule tests.
                            if(t[0] == 0.0) {
                                v0 = (v1 - v0) * t[1] + v0;
                                pt0 = pOnEdge(wedge, v0);
                            }

                            if(t[1] == 1.0) {
                                v1 = (v1 - v0) * t[0] + v0;
                                pt1 = pOnEdge(wedge, v1);
                            }
                            
                            // The ends have met, so nothing of the edge is travellable and an
                            // empty split array is returned.
                            if(v0 >= v1)
                                return new SplitEdge(wedge, new double[] {});
                        }
                        
                        // Continue into the neighbouring tri across the intersected edge.
                        Tri next = tri.t[j];
                        if(next != null)
                            queue.add(next);
                    }
                }
            }
        }
        
        return convertToSplitEdge(wedge, ts);
    }
    
    /**
     * Adds the boundary edge under both its opening and closing parameters; convertToSplitEdge
     * toggles it on at one and off at the other.
     */
    private static void addShrinkMarkers(Map<Double, List<WingedEdge>> ts, WingedEdge wedge, double d0, double d1) {
        List<WingedEdge> list0 = ts.get(d0);
        if(list0 == null) {
            list0 = new LinkedList<WingedEdge>();
            ts.put(d0, list0);
        }
        list0.add(wedge);
        
        List<WingedEdge> list1 = ts.get(d1);
        if(list1 == null) {
            list1 = new LinkedList<WingedEdge>();
            ts.put(d1, list1);
        }
        list1.add(wedge);
    }
    
    private static double length2d(WingedEdge e) {
        Point3d v0 = e.base.n1.p;
        Point3d v1 = e.base.n2.p;
        
        double x = v0.x - v1.x;
        double y = v0.y - v1.y;
        
        return Math.sqrt(x*x+y*y);
    }
    
    /**
     * Pulls each end that touches a boundary in by radius over the xy length, and returns null if
     * the two meet. Example: length 4, radius 1, both ends on a boundary give [0.25, 0.75].
     */
    private static double[] preShrinkEdge(WingedEdge e, double radius) {
        boolean v0b = isBoundaryVert(e.base.n1);
        boolean v1b = isBoundaryVert(e.base.n2);
        
        double len = length2d(e);
        if(!v0b && !v1b)
            return new double[] {0.0, 1.0};
        
        double v0 = 0, v1 = 1.0;
        double d = radius / len;
        
        if(v0b)
            v0 += d;

        if(v1b)
            v1 -= d;
        
        if(v0 >= v1)
            return null;
        
        return new double[] {v0, v1};
    }
    
    /**
     * True if any boundary edge of any incident triangle has v as an endpoint.
     */
    private static boolean isBoundaryVert(Vertex v) {
        for(Tri t : v.t)
            for(WingedEdgeUse u : t.eu)
                if(u.wedge.isBoundary() && (u.wedge.base.n1 == v || u.wedge.base.n2 == v))
                    return true;
        
        return false;
    }
    
    
    /**
     * Walks markers in ascending order, toggling each boundary edge's presence in count. A key is
     * dropped when coverage stays open before and after it, leaving alternating start and end keys
     * of merged runs, whose gaps within [0,1] are returned. Example: covers [0.1,0.4] and
     * [0.3,0.6] leave keys 0.1 and 0.6, giving splits [0, 0.1, 0.6, 1].
     */
    private static SplitEdge convertToSplitEdge(WingedEdge edge, Map<Double, List<WingedEdge>> ts) {
        if(ts.isEmpty())
            return null;
        
        Iterator<Map.Entry<Double, List<WingedEdge>>> iter = ts.entrySet().iterator();
        Set<WingedEdge> count = new IdentityHashSet<WingedEdge>(); // TODO: Pool internal evaluation hashsets.
        while(iter.hasNext()) {
            boolean countZero = count.isEmpty();
            Map.Entry<Double, List<WingedEdge>> next = iter.next();

            for(WingedEdge e : next.getValue()) {
                // Seeing an edge a second time closes its interval.
                if(!count.add(e)) {
                    count.remove(e);
                }
            }
            
            // Remove markers that lie inside an already open interval.
            if(!countZero && !count.isEmpty())
                iter.remove();
        }

        assert(count.isEmpty());
        List<Double> splits = new ArrayList<Double>();
        
        double []arr = theUtil.toDoubleArray(ts.keySet());
        
        if(arr[0] != 0.0) {
            splits.add(0.0);
            splits.add(arr[0]);
        }
        
        // Pairs each run end with the start of the next run, yielding the gaps between runs.
        for(int i=1; i<arr.length-1; i+=2) { 
            splits.add(arr[i]);
            splits.add(arr[i+1]);
        }
        
        if(arr[arr.length-1] != 1.0) {
            splits.add(arr[arr.length-1]);
            splits.add(1.0);
        }
        
        double[] darr = theUtil.toDoubleArray(splits);
        // A fully free edge returns null, the same as an untrimmed edge.
        if(darr.length == 2 && darr[0] == 0.0 && darr[1] == 1.0)
            return null;
        
        return new SplitEdge(edge, darr);
    }
    
    /**
     * Returns a triangle both edges border, checking wedge0's t1 before its t2; null when there is
     * none.
     */
    public static Tri getSharedTri(WingedEdge wedge0, WingedEdge wedge1) {
        if(wedge0.t1 != null && (wedge0.t1 == wedge1.t1 || wedge0.t1 == wedge1.t2))
            return wedge0.t1;
        
        if(wedge0.t2 != null && (wedge0.t2 == wedge1.t1 || wedge0.t2 == wedge1.t2))
            return wedge0.t2;
        
        assert(false) : "Edges do not share a triangle: " + wedge0 + ", " + wedge1;
        
        return null;
    }

    // An edge with the travellable parts stored as pairs of parameters along it.
    public static class SplitEdge implements Serializable {
        static final long serialVersionUID = 1L;
        
        public final WingedEdge wedge;
        
        public final double[] splits; // Splits -> each element corresponds to lerp from n1->n2 along this triangle edge
        
        public SplitEdge(WingedEdge wedge, double[] splits) {
            this.wedge = wedge;
            this.splits = splits;
        }
               
        public Point3d get(double u) {
            return Util3D.linesegPoint(wedge.base.n1.p, wedge.base.n2.p, u);
        }
        
        public double get(Point3d pt) {
            return Util3D.tOnLineSeg(wedge.base.n1.p, wedge.base.n2.p, pt);
        }
        
        /**
         *  True if there is at least one travellable segment on the current WingedEdge, false otherwise.
         */
        public boolean isTravellable() {
            return splits.length > 0;
        }
        
        /**
         * An exact match counts as crossable; otherwise an odd insertion point means u lies inside
         * a pair. With [0, 0.1, 0.6, 1], 0.05 gives 1 and is crossable, while 0.3 gives 2 and is
         * not.
         */
        public boolean isCrossable(double u) {
            int index = Arrays.binarySearch(splits, u);
            if(index >= 0) // equal
                return true;
            
            return ((-1 - index) % 2) != 0;
        }
        
        public TriPoint findClosest(TriPoint pt) {
            Point3d closest = findClosest(pt.p);
            // Returns the same TriPoint when the point already lies in a travellable interval,
            // because findClosest then hands back pt itself.
            return closest == null ? null : pt.p == closest ? pt : new TriPoint(pt.tri, closest);
        }
        
        /**
         * Returns the even index of the chosen interval's start. With [0, 0.1, 0.6, 1] and u 0.3,
         * the insertion point is 2; 0.2 is at most 0.3, so index 0, the interval [0, 0.1], is
         * chosen.
         */
        private int findSegment(double u) {
            int index = Arrays.binarySearch(splits, u);
            if(index >= 0)
                return (index % 2) == 0 ? index : (index - 1); // If we're touching the breakpoint, keep it, otherwise choose an endpoint
            
            int bpindex = (-1 - index);

            // If we're sitting on a segment, go back an index (we're already in the segment, this ensures bp != splits.length; bp != 0 unless bp == splits.length)
            if((bpindex % 2) != 0)
                return bpindex - 1;
            
            if(bpindex == 0)
                return 0;
            
            if(bpindex == splits.length)
                return splits.length - 2; // last segment
            
            // Choose the closest endpoint and reverse breakpoint index          
            return (u - splits[bpindex - 1]) <= (splits[bpindex] - u) ? bpindex - 2 : bpindex;
        }  
        
        public static interface ILocResolver {
            double resolve(SplitEdge edge, double u0, double u1, double u);
        }
        
        /**
         * Returns the endpoints of the interval holding pt or nearest to it; a single interval
         * skips the search, and no intervals give null.
         */
        public Point3d[] findSegment(Point3d pt) {
            if(splits.length == 0)
                return null;
            
            int index;
            
            if(splits.length == 2)
                index = 0;
            else
                index = findSegment(get(pt));
            
            return new Point3d[] {get(splits[index]), get(splits[index+1])};
        }
        
        /**
         * Returns pt itself when it is already travellable, null when nothing is, and otherwise
         * the nearest interval end.
         */
        public Point3d findClosest(Point3d pt) {
            if(splits.length == 0)
                return null;
            
            double u =  get(pt);
            // return pt on edge
            double uClosest = findClosest(u);
            if(uClosest == u)
                return pt;
            
            if(Double.isNaN(uClosest))
                return null;

            return get(uClosest);
        }
        
        /**
         * Picks the nearer of the two interval ends, preferring u0 on a tie.
         */
        public static final ILocResolver DEF_RESOLVER = new ILocResolver() {

            @Override
            public double resolve(SplitEdge edge, double u0, double u1, double u) {
                return (u - u0) <= (u1 - u) ? u0 : u1;
            }
            
        };
        
        public double findClosest(double u) {
            return findClosest(u, DEF_RESOLVER);
        }
        
        /**
         * Inside an interval u is returned unchanged; before the first or after the last it clamps
         * to that end; in a gap the resolver decides. With [0, 0.1, 0.6, 1], u 0.3 resolves
         * between 0.1 and 0.6 to 0.1.
         */
        public double findClosest(double u, ILocResolver resolve) {
            if(splits.length == 0)
                return Double.NaN;
            
            if(splits.length == 2) {
                if(u < splits[0])
                    return splits[0];
                else if(u > splits[1])
                    return splits[1];
                else
                    return u;
            }
            
            int index = Arrays.binarySearch(splits, u);
            if(index >= 0)
                return u;
            
            int bpindex = (-1 - index);
            
            if((bpindex % 2) != 0)
                return u;
            
            return bpindex == 0 ? splits[0] : bpindex == splits.length ? splits[splits.length - 1] : resolve.resolve(this, splits[bpindex - 1], splits[bpindex], u);
        }
    }
    
    /**
     * Records where the vertical line through the point meets each reported triangle, keyed by z
     * distance in a TreeMap; equal distances overwrite earlier entries.
     */
    private static class PtBBIntersectResult implements IResult<Tri> {

        private final Point3d d_pt;
        public final Map<Double, TriPoint> ptMap;
        
        public PtBBIntersectResult(Point3d pt) {
            d_pt = pt;
            ptMap = new TreeMap<Double, TriPoint>();
        }
        
        @Override
        public void mark(Tri m, Containment code) {
            assert(code != Containment.INSIDE);
            
            Point3d result = lineTriIntersection(d_pt, Z_NEG, m);
            
            if(result == null)
                return;
            
            double dist = Math.abs(result.z - d_pt.z);
            ptMap.put(dist, new TriPoint(m, result));
            
            // A hit within TRI_EPSILON in z is taken as exact and stops the search.
            if(dist <= TRI_EPSILON)
                throw new CancellationException();
        }
        
    }
    
    /**
     * Tests only x and y with tolerance; z is ignored so every stacked level is reported.
     */
    private static class PtBBIntersectTest implements ITest<AABox> {

        private final Point3d d_pt;
        
        public PtBBIntersectTest(Point3d pt) {
            d_pt = pt;
        }
        
        public Containment test(AABox bb) {
            Point3d max = bb.getMax();
            Point3d min = bb.getMin();
            return theUtil.ge(d_pt.x, min.x, TRI_EPSILON) && 
                   theUtil.le(d_pt.x, max.x, TRI_EPSILON) && 
                   theUtil.ge(d_pt.y, min.y, TRI_EPSILON) && 
                   theUtil.le(d_pt.y, max.y, TRI_EPSILON) ? Containment.INTERSECTS : Containment.OUTSIDE;
        }
                      
    }
    
     public static class CrossedEdgesException extends Exception {
        
        @Override
        public String getLocalizedMessage() {
            return "Could not finish edge crossing";
        }
    }
    
    /**
     * Orders by criteria so the PriorityQueue in getBoundaryHit pops the smallest first.
     */
    private static class QueuedTri implements Comparable<QueuedTri> {
        public final Tri tri;
        public final double criteria;
        
        public QueuedTri(Tri tri, double criteria) {
            this.tri = tri;
            this.criteria = criteria;
        }

        @Override
        public int compareTo(QueuedTri o) {
            return Double.compare(criteria, o.criteria);
        }
    }
        
    /**
     * Work item for getCrossedEdgesImpl: a triangle to expand and the crossing that led into it,
     * null for the start.
     */
    private static class EdgeCrossNode {       
        public final Tri tri;
        public final EdgeCrossing crossing;
        
        public EdgeCrossNode(Tri tri, EdgeCrossing crossing) {
            this.tri = tri;
            this.crossing = crossing;
        }
        
    }
    
    /**
     * One step of a path through the mesh; parent links run from the newest crossing back to the
     * first.
     */
    public static class EdgeCrossing implements Comparable<EdgeCrossing> {
        
        // Linked list of edge crossings, ascending order
        public EdgeCrossing parent;
        public final WingedEdge edge;
        public final TriPoint enterLoc;
        public final Vector3d tangentVel;
        public final Point3d destPt;
        
        public final double t;
        public final Type type;
        
        public EdgeCrossing(EdgeCrossing parent, WingedEdge edge, Point3d pt, Tri tri, Point3d destPt, Vector3d tangentVel, double t, Type type) {
            this.parent = parent;
            this.enterLoc = new TriPoint(tri, pt);
            this.destPt = destPt;
            
            this.edge = edge;
            this.t = t;
            this.tangentVel = tangentVel;
            this.type = type;
        }
        
        @Override
        public int compareTo(EdgeCrossing o) {
            return Double.compare(t, o.t);
        }
        
        /**
         * Reverses the parent chain so the first crossing comes first.
         */
        public List<EdgeCrossing> flatten() {
            Deque<EdgeCrossing> stack = new ArrayDeque<EdgeCrossing>();
            EdgeCrossing scan = this;
            while(scan != null) {
                stack.addFirst(scan);
                scan = scan.parent;
            }
            
            return new ArrayList<EdgeCrossing>(stack);
        }

        /**
         * Projects the last crossing's destination and velocity onto its triangle's plane. Each
         * earlier crossing's velocity becomes the displacement to the next entry point divided by
         * the time between them, or zero when that time is within TRI_EPSILON. Example: entries at
         * t 1 (0,0) and t 3 (4,2) give (2,1).
         */
        public void finalizeCrossings() {
            // Calculate tangential velocities.
            EdgeCrossing next = this;
            Util.projectAlongZ(next.destPt, next.destPt, next.enterLoc.tri.plane);
            Util.projectAlongZEq(next.enterLoc.tri.plane, next.tangentVel);
            
            EdgeCrossing cur = next.parent;
            
            while(cur != null) {
                double dt = next.t - cur.t;
                
                if(theUtil.gt0(dt, TRI_EPSILON)) {
                    cur.tangentVel.sub(next.enterLoc.p, cur.enterLoc.p);
                    cur.tangentVel.scale(1.0/dt);
                }
                else {
                    cur.tangentVel.set(0,0,0);
                }
                
                next = cur;
                cur = cur.parent;
            }
        }

        /**
         * terminal types end the walk in getCrossedEdgesImpl and cap the sweep time in
         * traceMovingSphere.
         */
        public enum Type {
            BOUNDARY(true), EXIT(true), CROSS(false);
            
            public final boolean terminal;
            
            private Type(boolean terminal) {
                this.terminal = terminal;
            }
        }
    }
    
    /**
     * The vertex first met at a pivot position and the side of the pt-to-vertex direction recorded
     * for it.
     */
    private static class PivotVert {
        public final Vertex vert;
        public final boolean dir;
        
        public PivotVert(Vertex vert, boolean dir) {
            this.vert = vert;
            this.dir = dir;
        }
    }
    
    /**
     * Breadth-first work item for getCloseEdges: the triangle, the edge it was entered by, and the
     * pivot sides carried into it.
     */
    private static class CloseEdgeNode {
        public final WingedEdge edge;
        public final Tri tri;
        public final double distsq;
        public final Map<EPoint2d, PivotVert> pivotSides;

        public CloseEdgeNode(WingedEdge edge, Tri tri, double distsq, Map<EPoint2d, PivotVert> pivotSides) {
            this.edge = edge;
            this.tri = tri;
            this.distsq = distsq;
            this.pivotSides = pivotSides;
        }

    }

    /**
     * Point whose equals accepts any Tuple2d within 1e-9 per coordinate, letting nearly coincident
     * xy positions act as one key.
     */
    private static class EPoint2d extends Point2d {

        public EPoint2d() {
        }

        public EPoint2d(double x, double y) {
            super(x, y);
        }

        public EPoint2d(Tuple2d t1) {
            super(t1);
        }

        @Override
        public boolean equals(Object o) {
            return o == this || (o instanceof Tuple2d && super.epsilonEquals((Tuple2d)o, 1e-9));
        }
    }

    /**
     * An edge with its squared xy distance from the query point, ordered by that distance.
     */
    public final static class EdgeDist implements Comparable<EdgeDist> {
        public final WingedEdge edge;
        public final double distSq;

        public EdgeDist(WingedEdge edge, double distSq) {
            this.edge = edge;
            this.distSq = distSq;
        }

        @Override
        public int compareTo(EdgeDist o) {
            return Double.compare(distSq, o.distSq);
        }
    }
}
