/*
 * A mesh vertex with an id, a position and a transient list of the triangles that touch it. That
 * list is written and read separately through writeAdjacency and readAdjacency.
 */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable, IIdentifiable {
    
    static final long serialVersionUID = 1L;
    
    public final int id;
    public final Point3d p;
    /**
     * The list is empty for a newly built vertex, but null after default deserialization until
     * readAdjacency runs.
     */
    public transient Tri[] t = new Tri[0];
    public Vertex(int id, Point3d p) {
        this.id = id;
        this.p = p;
    }
    public int getId() { return id; }
    public void setAdjacency(Tri[] t) {
        this.t = t;
    }
    private WingedEdgeUse eu(WingedEdgeUse eu) {
        // Returns the use only when it starts at this vertex, otherwise null.
        return eu.n1() == this ? eu : null;
    }
    public void writeAdjacency(ObjectOutputStream oos) throws IOException {
        oos.writeObject(t);
    }
    public void readAdjacency(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        t = (Tri[])ois.readObject();
    }
    public String toString() {
        // Prefixes the default Object identity string, so two vertices at the same position still
        // print differently.
        return super.toString()+": "+p.toString();
    }
}
