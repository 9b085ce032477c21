/*
 * A mesh triangle over three vertices, owned by a node, with its center, bounding radius, normal,
 * plane and slope fixed at construction. Adjacency comes later. setAdjacency turns the three
 * winged edges into oriented edge uses and derives the neighbour across each edge. Because that
 * adjacency is transient, it goes through writeAdjacency and readAdjacency instead of default
 * serialization. Point tests use the oriented edge uses, so adjacency must be set before they run.
 * Each triangle registers itself with its node.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.Util;
import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.delaunay.GeomTests;
import thunderheadeng.geometry.AABox;

/**
 * Callers must run setAdjacency, or readAdjacency after deserializing, before using test, t or eu.
 */
public class Tri implements Serializable, IIdentifiable {
    
    static final long serialVersionUID = 1L;
    
    public final int id;
    public final ANode node;
    public final Vertex[] v;
    /**
     * Both arrays are transient. After deserializing they stay null until readAdjacency restores
     * them.
     */
    public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];
    public transient Tri[] t = new Tri[0];
    public final double radius;
    public final Point3d center;
    public final Vector3d normal;
    public Terrain terrain;
    public final Plane3d plane;
    public final double actualSlope;
    private SpeedModifier speedMod;
    /**
     * The center must be computed before the radius, which measures vertex distances from it.
     * Registration with the node comes last, so the node only sees a fully built triangle.
     */
    public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2) {
        this.id = id;
        this.node = node;
        this.v = new Vertex[] { v0, v1, v2 };
        this.terrain = terrain;
        this.center = calcCenter();
        this.radius = calcRadius();
        this.normal = calcNormal();
        this.plane = new Plane3d(v0.p,v1.p,v2.p);
        this.actualSlope = Util.getSlope(normal);
        this.speedMod = SpeedModifier.IDENTITY;
        node.addMeshElem(this);
    }
    public int getId() { return id; }
    /**
     * @param e0 0-1 edge
     * @param e1 1-2 edge
     * @param e2 2-0 edge
     */
    public void setAdjacency(WingedEdge e0, WingedEdge e1, WingedEdge e2) {
        // Edge i runs from v[i] to v[(i+1)%3], matching the order given in the parameter javadoc.
        eu[0] = getEdgeUse(e0,0);
        eu[1] = getEdgeUse(e1,1);
        eu[2] = getEdgeUse(e2,2);
        // The neighbours are built after all three uses, because adjTri reads eu. A boundary edge
        // leaves a null slot.
        t = new Tri[] { adjTri(0), adjTri(1), adjTri(2) };
    }
    private WingedEdgeUse getEdgeUse(WingedEdge e, int v_index) {
        // The use is POS when the winged edge's base starts at v[v_index]. So the use always runs
        // along the triangle's own vertex order, whatever the stored direction.
        int dir = e.base.n1 == v[v_index] ? WingedEdgeUse.POS : WingedEdgeUse.NEG;
        return new WingedEdgeUse(e, ((byte)dir));
    }
    private Tri adjTri(int e) {
        WingedEdge wedge = eu[e].wedge;
        if (wedge.isBoundary()) return null;
        // Returns whichever of the edge's two triangles is not this one.
        return this == wedge.t1 ? wedge.t2 : wedge.t1;
    }
    public void writeAdjacency(ObjectOutputStream oos) throws IOException {
        oos.writeObject(eu);
        oos.writeObject(t);
    }
    /**
     * Reads must follow the order writeAdjacency wrote: the edge uses first, then the neighbours.
     */
    public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        eu = (WingedEdgeUse[])ois.readObject();
        t = (Tri[])ois.readObject();
    }
    private double calcRadius() {
        return Math.max(Inter.dist(center,v[0].p),Math.max(Inter.dist(center,v[1].p),Inter.dist(center,v[2].p)));
    }
    private Point3d calcCenter() {
        return Util.triCenter(v[0].p,v[1].p,v[2].p);
    }
    private Vector3d calcNormal() {
        return Util.triNormal(v[0].p,v[1].p,v[2].p);
    }
    public SpeedModifier getSpeedModifier() {
        return speedMod;
    }
    public void setSpeedModifier(SpeedModifier speedMod) {
        this.speedMod = speedMod;
    }
    // distance of a line of the given screen distance, across this
    // triangle slope
    public double project2dLength(double d) {
        // Treats d as horizontal distance and adds the rise implied by the triangle's slope. For
        // example, slope 0.5 and d 2 give z = 1 and a length of sqrt(5) ≈ 2.236.
        final double z = actualSlope*d;
        return Math.sqrt(z*z + d*d);
    }
    public double getArea() {
        return Util.triArea(v[0].p,v[1].p,v[2].p);
    }
    public Point3d getCenter() {
        return center;
    }
    public Vector3d getNormal() {
        return normal;
    }
    public Plane3d getPlane() {
        return plane;
    }
    public double getSlope(KB kb) {
        // The result comes from the owning node's stair data, not from actualSlope, and is 0 when
        // the node has no stair. The kb argument is not read.
        return node.stairData != null ? node.stairData.slope : 0;
    }
    public AABox getBoundingBox() {
        return new AABox(new Point3d[] { v[0].p,v[1].p,v[2].p });
    }
    public boolean hasVert(Vertex v2) {
        assert v2 != null;
        return v2 == v[0] || v2 == v[1] || v2 == v[2];
    }
    public boolean containsExact(Point3d p) {
        Point3d v0 = v[0].p;
        Point3d v1 = v[1].p;
        Point3d v2 = v[2].p;
        // Looks only at x and y. The result is true when p lies left of or on each directed edge
        // v0→v1, v1→v2 and v2→v0, which for counterclockwise vertices means inside or on the
        // boundary.
        return (GeomTests.orient2d(v0.x,v0.y, v1.x,v1.y, p.x,p.y) >= 0) &&
               (GeomTests.orient2d(v1.x,v1.y, v2.x,v2.y, p.x,p.y) >= 0) &&
               (GeomTests.orient2d(v2.x,v2.y, v0.x,v0.y, p.x,p.y) >= 0);
    }
    /**
     * positive marks the results that count as a hit, that is, inside or on an edge.
     */
    public enum PointTest {
        INSIDE(true),
        ON_EDGE(true),
        OUTSIDE(false);
        public final boolean positive;
        PointTest(boolean positive) { this.positive = positive; }
    }
    /**
     * Each oriented edge use reports a positive value on the interior side. The first negative
     * side ends the test as OUTSIDE, and a side value within eps of zero turns an otherwise inside
     * result into ON_EDGE.
     */
    public PointTest test(Point3d p, double eps) {
        boolean has_zero = false;
        for (int i = 0; i < 3; i++) {
            final double s = eu[i].whichSide(p,eps);
            if (s < 0) return PointTest.OUTSIDE;
            has_zero |= (s == 0);
        }
        return has_zero ? PointTest.ON_EDGE : PointTest.INSIDE;
    }
    public String toString() {
        return "TRI["+v[0].p+","+v[1].p+","+v[2].p+"]"+terrain;
    }
    
}
