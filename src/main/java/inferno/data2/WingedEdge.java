/*
 * An edge of the mesh with the triangle on each side, t1 on the left of base n1→n2 and t2 on the
 * right, plus edge data that marks boundaries and doors. Side tests give the sign of a point or
 * direction against the edge, and that sign chooses between t1 and t2. Door queries defer to the
 * door node's queue when the door is not internal. Otherwise POSITIVE means t1.
 */
package inferno.data2;

import inferno.sim.DoorQueue;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.delaunay.GeomTests;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class WingedEdge implements Serializable, IIdentifiable {
    
    static final long serialVersionUID = 1L;
    
    public final int id;
    public final EdgeData data;
    public final Edge base;
    public final Tri t1, t2;
    public WingedEdge(int id, EdgeData data, Edge base, Tri t1, Tri t2) {
        this.id = id;
        this.data = data;
        this.base = base;
        this.t1 = t1;
        this.t2 = t2;
    }
    public Point3d p1() { return base.n1.p; }
    public Vertex v1() { return base.n1; }
    public Point3d p2() { return base.n2.p; }
    public Vertex v2() { return base.n2; }
    public int getId() { return id; }
    public Tri triForPt(Point3d p) {
        // A point exactly on the edge has side 0 and resolves to t1.
        final double s = whichSide(p,0);
        return s >= 0 ? t1 : t2;
    }
    public double whichSide(Point3d p, double eps) {
        // With eps 0 the exact orient2d predicate is used, which is positive left of n1→n2. For
        // example, n1 (0,0), n2 (1,0) and p (0.5,1) give a positive side, which selects t1.
        if (eps == 0)
            return GeomTests.orient2d(base.n1.p.x,base.n1.p.y,
                                                   base.n2.p.x,base.n2.p.y,
                                                   p.x,p.y);
        // With a tolerance, the 2D cross product of the edge direction and the offset to p is
        // snapped to 0 when theUtil.eq0 accepts it within eps.
        final double s = Util2D.cross(base.n2.p.x-base.n1.p.x,base.n2.p.y-base.n1.p.y,
                                        p.x-base.n1.p.x,p.y-base.n1.p.y);
        return theUtil.eq0(s,eps) ? 0 : s;
    }
    public double whichSide(Vector3d v, double eps) {
        // Same test for a direction rather than a point, with no offset from n1 needed.
        final double s = Util2D.cross(base.n2.p.x-base.n1.p.x,base.n2.p.y-base.n1.p.y, v.x,v.y);
        return theUtil.eq0(s,eps) ? 0 : s;
    }
    public Tri getTri(double side) {
            return side >= 0 ? t1 : t2;
    }
    public Tri getTri(ANode n) {
        assert !isInternal();
        return n == getNode1() ? t1 : t2;
    }
    public Point3d get(double d) { return base.get(d); }
    public boolean isBoundary() { return data.type == EdgeData.EDGE_BOUNDARY; }
    public boolean isExit() { return data.type == EdgeData.EDGE_EXIT_DOOR; }
    /**
     * The type is tested as a bit mask, so any type carrying the EDGE_DOOR bit counts as a door.
     */
    public boolean isDoor() { return (data.type & EdgeData.EDGE_DOOR) > 0; }
    public boolean isOnewayDoor() { return isDoor() && data.node.getOnewayDir() != null; }
    /**
     * True when both sides lie in the same node, including when both triangles are null.
     */
    public boolean isInternal() { return getNode1() == getNode2(); }
    public boolean isElevatorDoor() {
        if (!isDoor())
            return false;
        final boolean nb1 = getNode1() != null && getNode1().getElevatorLevel() != null;
        final boolean nb2 = getNode2() != null && getNode2().getElevatorLevel() != null;
        // Counts as an elevator door only when exactly one side's node has an elevator level.
        return nb1 != nb2;
    }
    public ANode getNode1() { return t1 == null ? null : t1.node; }
    public ANode getNode2() { return t2 == null ? null : t2.node; }
    public Tri getDestTri(DoorDir dir) {
        if (isDoor() && !data.node.isInternalDoor()) {
            // For a door between nodes, the door queue names the destination node, and the
            // triangle in that node is returned.
            return data.node.doorQueue.dest(dir) == getNode1() ? t1 : t2;
        }
        return dir == DoorDir.POSITIVE ? t1 : t2;
    }
    public Tri getSrcTri(DoorDir dir) {
        // The source is whichever triangle the destination is not.
        return getAdjTri(getDestTri(dir));
    }
    public ANode getDestNode(DoorDir dir) {
        final Tri t = getDestTri(dir);
        return t != null ? t.node : null;
    }
    public ANode getAdjNode(ANode n) {
        final ANode n1 = getNode1();
        // Any node other than node1 yields node1, so callers should pass one of this edge's two
        // nodes.
        return n1 == n ? getNode2() : n1;
    }
    public ANode getSrcNode(DoorDir dir) {
        final Tri t = getSrcTri(dir);
        return t != null ? t.node : null;
    }
    public DoorDir getDir(Tri t) {
        if (isDoor()) return DoorDir.get(data.node,t);
        return t == t1 ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }
    public DoorDir getDir(ANode n) {
        assert getNode1() != getNode2();
        return n == getNode1() ? getDir(t1) : getDir(t2);
    }
    public DoorDir getDir(Vector3d v) {
        final Vector3d wen = Util3D.vectorN(base.n1.p,base.n2.p);
        // This sets wen to the edge direction crossed with v. A positive z means v points to the
        // left of n1→n2, toward t1.
        wen.cross(wen,v);
        return getDir(wen.z >= 0 ? t1 : t2);
    }
    public DoorQueue getDoorQueue() {
        assert isDoor();
        return data.node.doorQueue;
    }
    public Tri getAdjTri(Tri t) {
        return t == t1 ? t2 : t1;
    }
    public Tri[] getAdjTris() {
        // Null triangles are dropped, and t1 appears only once when both sides are the same
        // triangle.
        if (t1 != null && t2 != null && t1 != t2)
            return new Tri[] {t1,t2};
        if (t1 != null)
            return new Tri[] { t1 };
        if (t2 != null)
            return new Tri[] { t2 };
        return new Tri[] {};
    }
    public boolean isValid() {
        if (t1 != null) {
            // Checks that each triangle's center lies on its expected side of the edge, measured
            // from the edge midpoint with a 1e-9 tolerance.
            if (getTri(whichSide(Util3D.vector(base.midpoint(),t1.center),1e-9)) != t1)
                return false;
        }
        if (t2 != null) {
            if (getTri(whichSide(Util3D.vector(base.midpoint(),t2.center),1e-9)) != t2)
                return false;
        }
        return true;
    }
    public String toString() {
        return String.format("WingedEdge[node=%s, (%s) -> (%s)] : %d (%d, %d)",
                             data.node != null ? data.node.name : null,
                             base.n1.p.toString(), base.n2.p.toString(),
                             data.type,
                             t1 != null ? t1.id : -1, t2 != null ? t2.id : -1);
    }
}
