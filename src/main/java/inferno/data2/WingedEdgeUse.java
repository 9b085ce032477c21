/*
 * One triangle's directed use of a winged edge. dir records whether the use runs along the edge's
 * base (POS) or against it (NEG). Endpoints, direction, side tests and point lookup all flip to
 * match, so callers can treat every use as running forward. A triangle's three uses then all
 * report its interior as the positive side.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;

public class WingedEdgeUse implements Serializable {
    static final long serialVersionUID = 1L;
    public static final byte POS = 1;
    public static final byte NEG = -1;
    public final WingedEdge wedge;
    public final byte dir; //1 == forward, -1 == backward
    public WingedEdgeUse(WingedEdge wedge, byte dir) {
        this.wedge = wedge;
        this.dir = dir;
    }
    public Vertex n1() { return dir == POS ? wedge.base.n1 : wedge.base.n2; }
    public Vertex n2() { return dir == POS ? wedge.base.n2 : wedge.base.n1; }
    public Vector3d edgeDir() {
        return dir == POS ? Util3D.vector(wedge.base.n1.p,wedge.base.n2.p) :
                            Util3D.vector(wedge.base.n2.p,wedge.base.n1.p);
    }
    public double whichSide(Point3d p, double eps) {
        final double s = wedge.whichSide(p,eps);
        // Flipping the sign for NEG keeps positive meaning left of the use's own direction.
        return dir == POS ? s : -s;
    }
    public double whichSide(Vector3d v, double eps) {
        final double s = wedge.whichSide(v,eps);
        return dir == POS ? s : -s;
    }
    public Point3d get(double d) {
        switch (dir) {
        case POS:
            return wedge.get(d);
        default:
            // A reverse use measures d from n2 of the base rather than from n1.
            return Util3D.linesegPoint(wedge.base.n2.p,wedge.base.n1.p,d);
        }
    }
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof WingedEdgeUse)) return false;
        final WingedEdgeUse oeu = (WingedEdgeUse)o;
        return wedge == oeu.wedge && oeu.dir == dir;
    }
    /**
     * WingedEdge keeps the identity hash, which agrees with the == comparison in equals.
     */
    public int hashCode() { return wedge.hashCode() + dir; }
}
