/*
 * A point tagged with the triangle it lies on. It can be reused through set.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class TriPoint implements Serializable {

    static final long serialVersionUID = 1L;

    public Tri tri;
    public Point3d p;

    public TriPoint() { }
    public TriPoint(Tri tri, Point3d p) { this.tri = tri; this.p = p; }

    public void set(Tri tri, Point3d p) { this.tri = tri; this.p = p; }

    /**
     * Hashing and equality use only the point's coordinates, so equal coordinates on different
     * triangles still compare equal. p must be set before hashing, or this throws.
     */
    public int hashCode() { return p.hashCode(); }
    public boolean equals(Object o) {
        return (o == this || (o instanceof TriPoint && ((TriPoint)o).p.equals(p)));
    }
    public String toString() {
        return "TriPoint[MeshTri["+tri+"],Point3d["+p+"]]";
    }
}
