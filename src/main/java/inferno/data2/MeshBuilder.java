/*
 * Builds a triangle mesh from a list of points. Callers register boundary, door and exit-door
 * edges and index-based triangles, then call finish to get a Mesh. finish trims doors that were
 * split into several edges and turns each sorted MTri key into a Tri, so a triangle's id is its
 * rank in d_triInfo. It then records every triangle edge and builds vertex and edge adjacency
 * lists. Next it links each Tri to shared WingedEdge objects and gives door edges to nodes.
 * Problems go into the caller's error list as Error entries rather than being thrown.
 */
package inferno.data2;

import inferno.geom.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Global;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class MeshBuilder
{
    public enum ErrorLevel
    {
        LIGHT,                  // ignored info
        MODERATE,               // info w/ remedy
        CRITICAL,               // mesh is invalid
    }

    public interface MObj
    {
    }

    /**
     * Orders points by x, then y, then z: (1,5,0) comes before (2,0,0) because x already differs.
     * Double.compare gives NaN and -0.0 a fixed place in that order.
     */
    private static int compare(Point3d p1, Point3d p2)
    {
        int cmp;

        if ((cmp = Double.compare(p1.x, p2.x)) != 0)
            return cmp;
        if ((cmp = Double.compare(p1.y, p2.y)) != 0)
            return cmp;
        return Double.compare(p1.z, p2.z);
    }

    /**
     * Compares vertices by their coordinates, not by index, so two indices at the same point
     * compare as 0.
     */
    private static int compare(int index1, int index2, List<Vertex> verts)
    {
        return compare(verts.get(index1).p, verts.get(index2).p);
    }

    /**
     * Undirected edge key. For distinct points, i1 is the vertex whose point sorts lower, so (3,7)
     * and (7,3) give the same key.
     */
    public static class MEdge implements MObj
    {
        public final int i1, i2;

        public MEdge(List<Vertex> verts, int index1, int index2)
        {
            // ensure the vertices are ordered from "lesser" to "greater"
            if (compare(index1, index2, verts) < 0)
            {
                this.i1 = index1;
                this.i2 = index2;
            }
            else
            {
                this.i1 = index2;
                this.i2 = index1;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            MEdge e = (MEdge) obj;
            return ((i1 == e.i1) && (i2 == e.i2));
        }

        /**
         * The sum of the two indices does not depend on their order. Different edges such as (2,5)
         * and (3,4) share hash 7 and are told apart by equals.
         */
        @Override
        public int hashCode()
        {
            return (i1 + i2);
        }
    }

    /**
     * Triangle key that keeps the winding but starts at the vertex whose point sorts lowest. For
     * example, if b's point is lowest, (a,b,c) is stored as (b,c,a). The inputs (a,b,c), (b,c,a)
     * and (c,a,b) all give the same v. The reversed winding (a,c,b) gives a different key.
     */
    public static class MTri implements Comparable<MTri>, MObj
    {
        public final int[] v;
        private final List<Vertex> d_verts;

        public MTri(List<Vertex> verts, int a, int b, int c)
        {
            d_verts = verts;

            // sort indices in case point 3 indices come in
            // in different order than previous point 3 indices.
            // vertices are known to be non-null.

            // rotate indices so that 'min' index is at index 0,
            // the next in winding order is at index 1, and the
            // last in winding order is at index 2.
            // This is for doing proper equals and compareTo.
            int min = (compare(a, b, verts) <= 0 ? a : b);
            // A tie between a and b keeps a, and c replaces min only when its point is strictly
            // lower.
            if (compare(c, min, verts) < 0)
                min = c;
            if (min == a)
            {
                v = new int[]{ a, b, c };
            }
            else if (min == b)
            {
                v = new int[]{ b, c, a };
            }
            else
            {
                v = new int[]{ c, a, b };
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            MTri t = (MTri) obj;
            return ((v[0] == t.v[0]) && (v[1] == t.v[1]) && (v[2] == t.v[2]));
        }

        /**
         * Orders triangles by the points of v[0], then v[1], then v[2]. The TreeMap d_triInfo uses
         * this order, so it also fixes the Tri ids and the iteration order of every build step.
         */
        @Override
        public int compareTo(MTri t)
        {
            if (equals(t))      // shortcut
                return 0;

            int cmp;
            if ((cmp = compare(v[0], t.v[0], d_verts)) != 0)
                return cmp;
            if ((cmp = compare(v[1], t.v[1], d_verts)) != 0)
                return cmp;
            return compare(v[2], t.v[2], d_verts);
        }
    }

    /**
     * Holds the per-triangle node and terrain from addTri until buildTris turns them into a Tri.
     */
    private static class TriInfo
    {
        public final ANode node;
        public final Terrain terrain;

        public TriInfo(ANode node, Terrain terrain)
        {
            this.node = node;
            this.terrain = terrain;
        }
    }

    // edge used as key for wingededges
    private static class WEdgeKey
    {
        public final WingedEdge wedge;

        public WEdgeKey(WingedEdge wedge)
        {
            this.wedge = wedge;
        }

        /**
         * Two keys match when they hold the very same base Edge object, equal data, and the same
         * two triangles in either order. So the winged edge built from each side of a shared edge
         * resolves to one map entry.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if (!(obj instanceof WEdgeKey))
                return false;
            WEdgeKey key = (WEdgeKey) obj;

            return ((wedge.base == key.wedge.base) && wedge.data.equals(key.wedge.data) && ((wedge.t1 == key.wedge.t1
                    && wedge.t2 == key.wedge.t2) || (wedge.t1 == key.wedge.t2 && wedge.t2 == key.wedge.t1)));
        }

        /**
         * The triangle hashes are summed, so swapping t1 and t2 keeps the hash in line with
         * equals.
         */
        @Override
        public int hashCode()
        {
            return wedge.base.hashCode() + wedge.data.hashCode() + theUtil.hashCode(wedge.t1) + theUtil
                    .hashCode(wedge.t2);
        }
    }

    /**
     * Each Vertex id equals its position in this list, and every index argument refers to it.
     */
    private final List<Vertex> d_verts;

    /**
     * Special edge data registered before finish. Adding the same edge again replaces its data,
     * and validateEdgeData may overwrite door entries with d_boundaryED. Insertion order is kept,
     * so grouping and error order follow registration order.
     */
    private final Map<MEdge, EdgeData> d_edgeData = new LinkedHashMap<>();
    /**
     * Holds one Edge per undirected edge. getWingedEdge reads it, so both triangles on an edge get
     * the same Edge object, which WEdgeKey compares by identity.
     */
    private final Map<MEdge, Edge> d_edges = new HashMap<MEdge, Edge>();
    /**
     * Sorted triangle keys. A key's position in this map is the id of its Tri in d_tris.
     */
    private final SortedMap<MTri, TriInfo> d_triInfo = new TreeMap<MTri, TriInfo>();

    private List<Tri> d_tris;
    private final Map<WEdgeKey, WingedEdge> d_wingedEdges = new LinkedHashMap<WEdgeKey, WingedEdge>();

    /**
     * Vertex index to the triangles that use it. Every vertex gets an entry, even one that no
     * triangle uses.
     */
    private final Map<Integer, List<Tri>> d_vertTriAdj = new LinkedHashMap<>();
    /**
     * Edge to the triangles that contain it, in sorted triangle order. Two entries are normal;
     * more than two is reported as an error.
     */
    private final Map<MEdge, List<Tri>> d_edgeTriAdj = new LinkedHashMap<>();

    /**
     * Shared data objects reused by every plain interior edge and every boundary edge.
     */
    private final EdgeData d_internalED = new EdgeData(null, EdgeData.EDGE_NORMAL);
    private final EdgeData d_boundaryED = new EdgeData(null, EdgeData.EDGE_BOUNDARY);

    /**
     * Wraps each point in a Vertex whose id is its list position, so input index i becomes vertex
     * i.
     */
    public MeshBuilder(List<Point3d> verts)
    {
        // copy verts to internal vertex list
        d_verts = new ArrayList<Vertex>(verts.size());
        for (Point3d p : verts)
        {
            Vertex v = new Vertex(d_verts.size(), p);
            d_verts.add(v);
        }
    }

    public MEdge addBoundaryEdge(int index1, int index2)
    {
        return addSpecialEdge(d_boundaryED, index1, index2);
    }

    public MEdge addDoorEdge(ANode node, int index1, int index2)
    {
        return addSpecialEdge(new EdgeData(node, EdgeData.EDGE_DOOR), index1, index2);
    }

    public MEdge addExitDoorEdge(ANode node, int index1, int index2)
    {
        return addSpecialEdge(new EdgeData(node, EdgeData.EDGE_EXIT_DOOR), index1, index2);
    }

    /**
     * Returns null for an out-of-range or repeated index. Otherwise it stores the data for the
     * edge, replacing anything registered earlier for that edge.
     */
    private MEdge addSpecialEdge(EdgeData data, int index1, int index2)
    {
        if (!checkRange(index1, index2))
            return null;
        if (index1 == index2)
            return null;
        MEdge e = new MEdge(d_verts, index1, index2);
        d_edgeData.put(e, data);
        return e;
    }

    public EdgeData getEdgeData(MEdge edge)
    {
        return d_edgeData.get(edge);
    }

    /**
     * Returns null when node is null, an index is out of range or repeated, or an equal triangle
     * was already added. Equal here means the same points in the same rotated winding. terrain is
     * not checked.
     */
    public MTri addTri(ANode node, Terrain terrain, int index1, int index2, int index3)
    {
        if (node == null || !checkRange(index1, index2, index3))
            return null;
        if ((index1 == index2) || (index1 == index3) || (index2 == index3))
            return null;
        MTri t = new MTri(d_verts, index1, index2, index3);
        if (d_triInfo.containsKey(t))
            return null;
        TriInfo info = new TriInfo(node, terrain);
        d_triInfo.put(t, info);
        return t;
    }

    /**
     * Counts the triangles that sort strictly below tri, which equals the id buildTris gives it.
     * For example, the third-smallest triangle gets 2.
     */
    public int indexOf(MTri tri)
    {
        return d_triInfo.headMap(tri).size();
    }

    private boolean checkRange(int... indices)
    {
        for (int i : indices)
        {
            if (i < 0 || i >= d_verts.size())
                return false;
        }
        return true;
    }

    public List<Vertex> getVerts()
    {
        return d_verts;
    }

    /**
     * The order matters. Door edges are trimmed before getWingedEdge reads d_edgeData. d_tris must
     * exist before the adjacency steps index it by tIndex. d_edges must be filled before
     * setAdjacency looks up base edges. The over-shared edge check runs last, on the finished edge
     * map.
     */
    public Mesh finish(List<Error> errors, IUnitSrc unitSrc)
    {
        validateEdgeData(errors, unitSrc);

        buildTris();
        buildEdges();
        buildAdjacencyMaps();
        setAdjacency();
        validateEdgeAdjacency(errors, unitSrc);

        return new Mesh(d_wingedEdges.values(), d_tris);
    }

    /**
     * Adds a MODERATE error for each edge shared by more than two triangles. Its endpoints are
     * shown in the caller's unit.
     */
    private void validateEdgeAdjacency(List<Error> errors, IUnitSrc unitSrc)
    {
        Vertex edgeV1, edgeV2;
        String msg, fix;

        for (MEdge edge : d_edgeTriAdj.keySet())
        {
            if (d_edgeTriAdj.get(edge).size() > 2)
            {
                edgeV1 = d_verts.get(edge.i1);
                edgeV2 = d_verts.get(edge.i2);
                msg = String.format(Intl.intl("Edge is adjacent to more than 2 triangles.\nLocation: %s - %s"),
                        formatPoint3d(edgeV1.p, "0.0#", unitSrc),
                        formatPoint3d(edgeV2.p, "0.0#", unitSrc));
                fix = Intl.intl("Check for overlapping doors/stairways and stairway clearance.");
                errors.add(new Error(ErrorLevel.MODERATE, msg, fix, edge));
            }
        }
    }

    /**
     * Triangle keys in sorted order, so element k is the MTri whose Tri has id k. It is filled on
     * the first getAdjTris call.
     */
    private transient MTri[] t_orderedMTris = null;

    /**
     * e must be an edge of a triangle added before finish, since finish fills d_edgeTriAdj.
     */
    public List<MTri> getAdjTris(MEdge e)
    {
        // cache the tris in sorted order so tri ids map back to their MTri
        if (t_orderedMTris == null)
            t_orderedMTris = d_triInfo.keySet().toArray(new MTri[d_triInfo.size()]);
        List<Tri> tris = d_edgeTriAdj.get(e);
        List<MTri> ret = new ArrayList<MTri>(tris.size());
        for (Tri tri : tris)
            ret.add(t_orderedMTris[tri.id]);
        return ret;
    }

    /**
     * Iterates in sorted key order, so each Tri's id equals its index in d_tris and its rank in
     * d_triInfo.
     */
    private void buildTris()
    {
        // build indexed tris, starting with vertices, then data (already built), then tris
        d_tris = new ArrayList<Tri>(d_triInfo.size());
        for (Map.Entry<MTri, TriInfo> entry : d_triInfo.entrySet())
        {
            MTri t = entry.getKey();
            TriInfo info = entry.getValue();
            Vertex v1 = d_verts.get(t.v[0]);
            Vertex v2 = d_verts.get(t.v[1]);
            Vertex v3 = d_verts.get(t.v[2]);
            Tri tri = new Tri(d_tris.size(), info.node, info.terrain, v1, v2, v3);
            d_tris.add(tri);
        }
    }

    /**
     * A shared edge is put once per triangle, and each put replaces the Edge. Because all lookups
     * happen after this loop, every triangle still gets the same final object. The Edge runs from
     * the lower-sorting vertex to the higher.
     */
    private void buildEdges()
    {
        // build edges
        for (MTri t : d_triInfo.keySet())
        {
            for (int i = 0; i < 3; i++)
            {
                int i1 = t.v[i];
                int i2 = t.v[(i + 1) % 3];
                MEdge e = new MEdge(d_verts, i1, i2);
                Edge edge = new Edge(d_verts.get(e.i1), d_verts.get(e.i2));
                d_edges.put(e, edge);
            }
        }
    }

    private void buildAdjacencyMaps()
    {
        buildVertTriAdjMap();
        buildEdgeTriAdjMap();
    }

    /**
     * Also gives unused vertices an empty list, so setVertAdjacency hands them an empty array.
     */
    private void buildVertTriAdjMap()
    {
        // initialize vertex adjacency map
        for (int i = 0; i < d_verts.size(); i++)
        {
            d_vertTriAdj.put(i, new ArrayList<Tri>());
        }

        // set adjacency to tris that shouldn't change
        int tIndex = 0;
        for (MTri t : d_triInfo.keySet())
        {
            for (int i = 0; i < 3; i++)
            {
                int index = t.v[i];
                List<Tri> tris = d_vertTriAdj.get(index);
                tris.add(d_tris.get(tIndex));
            }
            tIndex++;
        }

    }

    /**
     * tIndex follows the same sorted iteration as buildTris, so d_tris.get(tIndex) is the Tri for
     * t.
     */
    private void buildEdgeTriAdjMap()
    {
        int tIndex = 0;
        for (MTri t : d_triInfo.keySet())
        {
            Tri tri = d_tris.get(tIndex);
            for (int i = 0; i < 3; i++)
            {
                MEdge edge = new MEdge(d_verts, t.v[i], t.v[(i + 1) % 3]);
                List<Tri> edgeTris = d_edgeTriAdj.get(edge);
                if (edgeTris == null)
                {
                    edgeTris = new ArrayList<Tri>(2);
                    d_edgeTriAdj.put(edge, edgeTris);
                }
                edgeTris.add(tri);
            }
            tIndex++;
        }
    }

    /**
     * Builds the winged edge for tri's side running from index1 to index2 in winding order. With
     * no neighbour, the side becomes a boundary unless it was registered with another special
     * type, such as an exit door. With a neighbour, registered data is kept, or the internal data
     * is used. t1 is the triangle whose winding runs from baseEdge.n1 to n2. The candidate's id is
     * the current map size, and it is used only when no matching key exists.
     */
    private WingedEdge getWingedEdge(Tri tri, int index1, int index2)
    {
        MEdge e = new MEdge(d_verts, index1, index2);
        Edge baseEdge = d_edges.get(e);
        Vertex v1 = d_verts.get(index1);
        Vertex v2 = d_verts.get(index2);

        EdgeData data = d_edgeData.get(e);
        Tri adjTri = findAdjacentTri(tri, e, v1, v2);
        if (adjTri == null)
        {
            // data may be defined for boundaries
            if (data == null || data.type == EdgeData.EDGE_DOOR || data.type == EdgeData.EDGE_NORMAL)
                data = d_boundaryED;
        }
        else
        {
            if (data == null)
                data = d_internalED;
        }

        // order the tris in the winged edge by the direction of the base edge
        Tri t1 = tri;
        Tri t2 = adjTri;
        if (v1 != baseEdge.n1)
        {
            Tri t = t1;
            t1 = t2;
            t2 = t;
        }

        // make sure we return the same object for an edge
        // and not create a new one each time.
        WingedEdge wedge = new WingedEdge(d_wingedEdges.size(), data, baseEdge, t1, t2);
        WEdgeKey key = new WEdgeKey(wedge);
        WingedEdge wedge2 = d_wingedEdges.get(key);
        if (wedge2 == null)
        {
            d_wingedEdges.put(key, wedge);
            wedge2 = wedge;
        }
        return wedge2;
    }

    /**
     * Among the other triangles on e, picks the one reached by the smallest rotation of tri's
     * in-plane tangent about the edge direction. This gives the nearest face when more than two
     * triangles meet. The candidate is then rejected if the z-angle test says it lies on the
     * opposite side of the edge.
     */
    private Tri findAdjacentTri(Tri tri, MEdge e, Vertex v1, Vertex v2)
    {
        final Vector3d n21 = Util3D.vectorN(v1.p, v2.p);
        final Vector3d n21Tan = getTangent(tri, n21);
        // Passing n21 twice measures tri's own angle with its own edge direction.
        final double n21ZAngle = getZAngle(tri, n21, n21);

        Tri ret = null;
        double minAngle = Double.MAX_VALUE;
        Vector3d retN21 = null;

        for (final Tri adjTri : d_edgeTriAdj.get(e))
        {
            if (adjTri == tri)
                continue;

            // find the edge that's positive order
            Vertex[] edge = findAdjEdge(v1, v2, adjTri);
            // Every triangle listed for e contains both endpoints, so an edge is always found.
            assert (edge != null);
            Vector3d tn21 = Util3D.vectorN(edge[0].p, edge[1].p);
            Vector3d tn21Tan = getTangent(adjTri, tn21);

            // find which tri
            double ang = Util3D.angle0To2PI(n21Tan, tn21Tan, n21);
            if (ang < minAngle)
            {
                minAngle = ang;
                ret = adjTri;
                retN21 = tn21;
            }
        }

        if (ret == null)
            return null;

        // make sure the normals traversed on the same side of the edge
        // i.e. don't match front & back.  Cases:
        // 0) any triangle is co-planar or vertical (yikes, may miss some coplanar)
        // 1) both normals CCW w/ i.e. < 180: ok
        // 2) both normals on opposite sides of 180: ok
        // 3) one normal > 180, one = 180: ok
        //
        // otherwise, they traversed opposite sides of the edge

        if (!areAdjacentTris(n21ZAngle, getZAngle(ret, n21, retN21)))
        {
            return null;
        }
        return ret;
    }

    /**
     * Returns 0 for a near-vertical triangle or a vertical edge. Otherwise it projects the
     * horizontal perpendicular of the edge (-y, x, 0) along z onto the triangle's plane. It then
     * measures the angle from +z to that vector about the edge's horizontal direction.
     */
    private static double getZAngle(Tri tri, Vector3d n21, Vector3d retN21)
    {
        double ret;

        if (theUtil.eq0(tri.normal.z, 1e-09) || (theUtil.eq0(retN21.x, 1e-09) && theUtil.eq0(retN21.y, 1e-09)))
        {
            // consider vertical tris to be coplanar
            ret = 0;
        }
        else
        {
            // get perpendicular vector in xy plane & project onto plane
            Vector3d perp = new Vector3d(-retN21.y, retN21.x, 0);
            Util.projectAlongZ(perp, tri.plane, perp, false);
            if (theUtil.eq0(perp.dot(perp), 1e-09))
            {
                // tri must be normal to z
                ret = 0;
            }
            else
            {
                Vector3d n21XY = new Vector3d(n21.x, n21.y, 0);
                ret = Util3D.angle0To2PI(GeomConstants.VEC3D_ZPOS, perp, n21XY);
            }
        }
        return ret;
    }

    /**
     * Accepts the pair when either angle is within 1e-9 of 0, π or 2π, or when one angle is below
     * π and the other above. For example, 1.0 and 4.0 pass, but 1.0 and 2.0 fail, so the candidate
     * is dropped.
     */
    private static boolean areAdjacentTris(double angle2PI1, double angle2PI2)
    {
        return (theUtil.eq0(angle2PI1, 1e-09) || theUtil.eq0(angle2PI2, 1e-09) || theUtil.eq(angle2PI1, PI2, 1e-09) || theUtil
                .eq(angle2PI2, PI2, 1e-09) || theUtil.eq(angle2PI1, Math.PI, 1e-09) || theUtil
                .eq(angle2PI2, Math.PI, 1e-09) || (angle2PI1 < Math.PI && angle2PI2 > Math.PI) || (angle2PI1 > Math.PI && angle2PI2 < Math.PI));
    }

    private static final double PI2 = 2 * Math.PI;

    /**
     * Matches vertices by reference and returns them in tri's own winding order, which gives the
     * neighbour's edge direction.
     */
    private Vertex[] findAdjEdge(Vertex v1, Vertex v2, Tri tri)
    {
        if ((tri.v[0] == v1 && tri.v[1] == v2) || (tri.v[0] == v2 && tri.v[1] == v1))
            return new Vertex[] { tri.v[0], tri.v[1] };
        if ((tri.v[1] == v1 && tri.v[2] == v2) || (tri.v[1] == v2 && tri.v[2] == v1))
            return new Vertex[] { tri.v[1], tri.v[2] };
        if ((tri.v[2] == v1 && tri.v[0] == v2) || (tri.v[2] == v2 && tri.v[0] == v1))
            return new Vertex[] { tri.v[2], tri.v[0] };
        return null;
    }

    /**
     * The cross product of the normal and the edge direction lies in the triangle's plane,
     * perpendicular to the edge.
     */
    private Vector3d getTangent(Tri tri, Vector3d n12)
    {
        return Util3D.cross(tri.normal, n12);
    }

    /**
     * setNodeDoorAdj iterates d_wingedEdges, so it must run after setTriAdjacency has filled that
     * map.
     */
    private void setAdjacency()
    {
        setVertAdjacency();
        setTriAdjacency();
        setNodeDoorAdj();
    }

    private void setVertAdjacency()
    {
        for (Map.Entry<Integer, List<Tri>> entry : d_vertTriAdj.entrySet())
        {
            List<Tri> tris = entry.getValue();
            Vertex v = d_verts.get(entry.getKey());
            v.setAdjacency(tris.toArray(new Tri[tris.size()]));
        }
    }

    /**
     * Groups door and exit-door edges by node identity. For a node with several edges, it keeps
     * only the longest by horizontal length and turns the rest into boundaries. It then adds a
     * LIGHT error with the lost length. For example, lengths 2 and 0.5 keep the 2 and report 0.5
     * lost.
     */
    private void validateEdgeData(List<Error> errors, IUnitSrc unitSrc)
    {
        final Map<ANode, List<MEdge>> nodeEdges = new LinkedIdentityHashMap<ANode, List<MEdge>>();
        for (final Map.Entry<MEdge, EdgeData> entry : d_edgeData.entrySet())
        {

            final EdgeData data = entry.getValue();
            final MEdge edge = entry.getKey();
            if (data.type != EdgeData.EDGE_DOOR && data.type != EdgeData.EDGE_EXIT_DOOR)
                continue;
            List<MEdge> edges = nodeEdges.get(data.node);
            if (edges == null)
            {
                edges = new ArrayList<MEdge>(1);
                nodeEdges.put(data.node, edges);
            }
            edges.add(edge);
        }

        for (final Map.Entry<ANode, List<MEdge>> entry : nodeEdges.entrySet())
        {
            final List<MEdge> edges = entry.getValue();
            double dist;

            if (edges.size() <= 1)
                continue;           // 1 is ok

            double totalDist = 0;
            double maxDist = 0;
            MEdge maxEdge = null;
            for (final MEdge e : edges)
            {
                Vertex v1 = d_verts.get(e.i1);
                Vertex v2 = d_verts.get(e.i2);
                dist = Math.sqrt(dist2dSq(v1.p, v2.p));
                totalDist += dist;
                // The strict > keeps the first registered edge when lengths tie.
                if (maxEdge == null || dist > maxDist)
                {
                    maxEdge = e;
                    maxDist = dist;
                }
            }
            for (final MEdge e : edges)
            {
                if (e != maxEdge)
                    d_edgeData.put(e, d_boundaryED);
            }

            double lengthLost = totalDist - maxDist;
            String msg = String.format(Intl.intl("Door, \"%s\", was split into multiple edges.") , entry.getKey().name);
            String fix = String.format(Intl.intl("Only keeping longest edge for door. Lost length = %s.") ,
                    format(lengthLost, SI.METER, unitSrc));
            errors.add(new Error(ErrorLevel.LIGHT, msg, fix, maxEdge));
        }
    }

    /**
     * Squared distance in the xy plane only, ignoring z.
     */
    private static double dist2dSq(Point3d p1, Point3d p2)
    {
        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        return dx * dx + dy * dy;
    }

    private void setTriAdjacency()
    {
        int tIndex = 0;
        for (MTri t : d_triInfo.keySet())
        {
            Tri tri = d_tris.get(tIndex);

            WingedEdge edge12 = getWingedEdge(tri, t.v[0], t.v[1]);
            WingedEdge edge23 = getWingedEdge(tri, t.v[1], t.v[2]);
            WingedEdge edge31 = getWingedEdge(tri, t.v[2], t.v[0]);
            tri.setAdjacency(edge12, edge23, edge31);

            tIndex++;
        }
    }

    /**
     * Gives each winged edge whose type bits include EDGE_DOOR to its door node. It also gives the
     * edge to the node of each adjacent triangle when that node is the door node or adjacent to
     * it.
     */
    private void setNodeDoorAdj()
    {
        for (final WingedEdge wedge : d_wingedEdges.values())
        {
            EdgeData data = wedge.data;
            if ((data.type & EdgeData.EDGE_DOOR) > 0)
            {
                data.node.addDoorEdge(wedge);

                // add the edge to nodes that are adjacent
                for (Tri tri : wedge.getAdjTris())
                {
                    if ((data.node == tri.node) || (data.node.isAdjacent(tri.node)))
                        tri.node.addDoorEdge(wedge);
                }
            }
        }
    }

    /**
     * Points are converted from meters into the caller's unit. The pattern "0.0#" writes 2 as 2.0
     * and 1.234 as 1.23.
     */
    private static String formatPoint3d(Point3d p, String pattern, IUnitSrc unitSrc)
    {
        UnitPoint3D p2 = getUPoint3D(p, unitSrc);
        String unitStr = p2.getUnit().toString();

        DecimalFormat df = new DecimalFormat(pattern);

        return String.format("(%s %s, %s %s, %s %s)", df.format(p2.x()), unitStr, df.format(p2.y()), unitStr, df
                .format(p2.z()), unitStr);
    }

    private static UnitPoint3D getUPoint3D(Point3d p2, IUnitSrc unitSrc)
    {
        Unit unit = unitSrc.getUnit();
        return UnitPoint3D.convert(p2, SI.METER, unit);
    }

    private static String format(double value, Unit from, IUnitSrc unitSrc)
    {
        return Global.format(UnitDouble.convert(value, from, unitSrc.getUnit()), unitSrc.getUnit());
    }

    /**
     * level stays mutable while the other fields are final. The varargs constructor wraps objs in
     * a fixed-size list.
     */
    public static class Error
    {
        public ErrorLevel level;
        public final String msg, fix;
        public final Collection<? extends MObj> offendingObjs;

        public Error(ErrorLevel l, String m, String f, MObj... objs)
        {
            this(l, m, f, Arrays.asList(objs));
        }

        public Error(ErrorLevel l, String m, String f, Collection<? extends MObj> objs)
        {
            level = l;
            msg = m;
            fix = f;
            offendingObjs = objs;
        }
    }
}
