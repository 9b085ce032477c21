package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

/**
 * Edges of mesh triangles. (these edges do not maintain connectivity
 * information; there is another class for that.)
 * 
 */
public class Edge implements Serializable
{
    static final long serialVersionUID = 1L;

    public final Vertex n1;
    public final Vertex n2;

    /**
     * Vertices are held by reference, so moving a vertex moves this edge.
     */
    public Edge(Vertex n1, Vertex n2)
    {
        this.n1 = n1;
        this.n2 = n2;
    }

    /** get mid point of edge */
    public Point3d midpoint()
    {
        return Util3D.getMidPoint(n1.p, n2.p);
    }

    /**
     * get point along this edge; if d==0, then point is at n1; if d==1, point is
     * at n2
     */
    public Point3d get(double d)
    {
        // A point interpolated between n1 and n2, e.g. d = 0.5 gives the midpoint.
        return Util3D.linesegPoint(n1.p, n2.p, d);
    }

    @Override
    public String toString()
    {
        return "EDGE[" + n1.p + " -> " + n2.p + "]";
    }

}
