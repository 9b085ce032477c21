package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Returns a vector from object location to the destination edge.
 * Vector is directed towards goal, distance is not normalized.
 **/
public class NaiveDistanceField implements Serializable, IValueField<Vector3d>
{
    private static final long serialVersionUID = 2533441525863686389L;

    private WingedEdge d_goal;

    public NaiveDistanceField(WingedEdge goal)
    {
        // The assert only runs when assertions are enabled.
        assert(goal != null);
        d_goal = goal;
    }

    /**
     * Returns a vector from 'p' to goal.
     * Distance is not normalized.
     * @param p point
     * @return vector to goal from point.
     */
    public Vector3d getValue(TriPoint p)
    {
        // Only x and y are used to find the nearest point. Height enters through linesegPoint.
        double dx = d_goal.base.n2.p.x - d_goal.base.n1.p.x;
        double dy = d_goal.base.n2.p.y - d_goal.base.n1.p.y;

        Point3d lineP;

        // if our line is short, let's just assume 0 length
        if (theUtil.eq0(dx*dx + dy*dy, 0.000000001))
        {
            lineP = d_goal.base.n2.p;
        }
        else
        {
            double t = Inter2D.nearestTOnLine(
                d_goal.base.n1.p.x,
                d_goal.base.n1.p.y,
                dx,
                dy,
                p.p.x,
                p.p.y);

            // Clamp t to [0, 1] so the nearest point stays on the segment rather than the infinite
            // line.
            if (t < 0)
            {
                t = 0;
            }
            else if (t > 1)
            {
                t = 1;
            }

            lineP = Util3D.linesegPoint(d_goal.base.n1.p, d_goal.base.n2.p, t);
        }

        // The vector runs from p to the nearest edge point. Its length is zero when p lies on the
        // edge.
        return Util3D.vector(p.p, lineP);
    }
}
