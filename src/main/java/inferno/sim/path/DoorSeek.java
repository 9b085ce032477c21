/*
 * Tracks where an agent should aim while crossing a door edge, and whether that aim point can be
 * reached in a straight line. updateSeekPt projects the agent's position onto the door segment and
 * places the result on the backup point's triangle. updateVisibility then checks the straight path
 * on the mesh, with edgeFilter deciding which edges may be passed. When the path is obstructed, it
 * replaces the seek point with backupPt. getPredictDir lazily computes and caches a unit direction
 * across the door, perpendicular to the door edge.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class DoorSeek implements IPathSeek, Serializable {
    private static final long serialVersionUID = 1L;
    /** Door associated with this seek. */
    public final WingedEdge door;
    public final DoorDir dir;

    /** Backup seek point if ideal seek point is not currently visible. */
    private final TriPoint backupPt;
    /**
     * The two ends of the door segment; only indexes 0 and 1 are read.
     */
    private final Point3d[] endpoints;
    private final Predicate<WingedEdge> edgeFilter;

    private TriPoint currEdgeSeek;
    private boolean visible;
    private Vector3d seekDir;

    public DoorSeek(WingedEdge door, Point3d[] endpoints, TriPoint backupPt,
                    Predicate<WingedEdge> edgeFilter) {
        this.door = door;
        this.endpoints = endpoints;
        // The backup point's triangle decides which side of the door the agent is seeking, so it
        // also fixes the door direction.
        this.dir = DoorDir.get(door.data.node, backupPt.tri);
        this.backupPt = backupPt;
        this.edgeFilter = edgeFilter;

        this.visible = true;
        this.currEdgeSeek = backupPt;
    }

    @Override
    public TriPoint updateSeekPt(TriPoint currPos, double agentRadius, Mesh mesh) {
        currEdgeSeek = getIdealSeekPt(currPos, agentRadius, mesh);
        return currEdgeSeek;
    }

    @Override
    public TriPoint getSeekPt() {
        return currEdgeSeek;
    }


    @Override
    public boolean updateVisibility(TriPoint currPos, double agentRadius, Mesh mesh) {
        // A null seek point counts as not visible, which sends control to the backup point.
        visible = currEdgeSeek != null && !mesh.isPathObstructed(currPos, currEdgeSeek, agentRadius, edgeFilter);
        if (visible == false) {
            // Stays in place until the next updateSeekPt, so getSeekPt returns the backup point in
            // the meantime.
            currEdgeSeek = backupPt;
            visible = !mesh.isPathObstructed(currPos, currEdgeSeek, agentRadius, edgeFilter);
        }
        return visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    private TriPoint getIdealSeekPt(TriPoint currPos, double agentRadius, Mesh levelMesh) {
        Point3d nearestPoint = Inter3D.nearestPointOnLineSeg(endpoints[0], endpoints[1], currPos.p);
        // The projected point is always tagged with the backup point's triangle, whatever triangle
        // currPos is in.
        return new TriPoint(backupPt.tri, nearestPoint);
    }


    @Override
    public Vector3d getPredictDir() {
        if (seekDir != null) {
            return seekDir;
        }

        for (WingedEdgeUse use : backupPt.tri.eu) {
            if (use.wedge != door) {
                continue;
            }

            Vector3d edgeDir = use.edgeDir();
            Vector3d normal = backupPt.tri.normal;
            // A near-zero z in the normal would make the cross product point out of the walking
            // plane, so the upward axis is used instead.
            if (theUtil.eq0(normal.z, 1e-6)) {
                // triangle normal has no z component, use the z axis instead
                normal = GeomConstants.VEC3D_ZPOS;
            }

            // Crossing the normal with the door edge direction gives a vector in the floor plane
            // perpendicular to the door; its sign follows the orientation of this triangle's edge
            // use.
            seekDir = Util3D.cross(normal, edgeDir);
            seekDir.normalize();
            break;
        }

        // Null when none of the triangle's edge uses is this door; that result is not cached, so
        // the search runs again on the next call.
        return seekDir;
    }

}
