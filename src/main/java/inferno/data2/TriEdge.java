/*
 * Pairs a triangle with one of its edges so the pair can serve as a hash key.
 */
package inferno.data2;

import java.io.Serializable;

public class TriEdge implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    public final Tri tri;
    public final WingedEdge edge;
    public TriEdge(Tri tri, WingedEdge edge) {
        this.tri = tri;
        this.edge = edge;
    }
    public int hashCode() {
        // Tri and WingedEdge do not override equals or hashCode, so two pairs match only when they
        // hold the same objects.
        return tri.hashCode() + edge.hashCode();
    }
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TriEdge)) return false;
        final TriEdge te = (TriEdge)o;
        return tri.equals(te.tri) && edge.equals(te.edge);
    }
}
