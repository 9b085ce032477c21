/*
 * Seek target on an exit edge. Each update projects the previous position onto the edge and asks
 * the mesh for a point there with this seek's clearance radius. If the straight path to that point
 * is obstructed, visibility falls back to the fixed backup point. getPredictDir returns a unit
 * direction perpendicular to the edge in its triangle's plane, computed once and cached.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;

public class ExitSeek implements IPathSeek, Serializable
{
	private static final long serialVersionUID = 1L;
	
	public final WingedEdge edge;
	private final TriPoint backupPt;
	private final double radius;
	private final Predicate<WingedEdge> edgeFilter;
	
	/**
	 * Starts at backupPt, so getSeekPt and updateVisibility have a point before the first
	 * updateSeekPt.
	 */
	private TriPoint currEdgeSeek;
	private boolean visible;
	
	private Vector3d seekDir;
	
	public ExitSeek(Mesh mesh, WingedEdge edge, TriPoint backupPt, double radius, Predicate<WingedEdge> edgeFilter)
	{
		this.edge = edge;
		this.backupPt = backupPt;
		this.radius = radius;
		this.edgeFilter = edgeFilter;
		
		visible = true;
		currEdgeSeek = backupPt;
	}
	
	@Override
	public TriPoint updateSeekPt(TriPoint prevPt, double obstrRadius, Mesh mesh)
	{
		currEdgeSeek = null;
		
		Point3d newSeek = Inter3D.nearestPointOnLineSeg(edge.base.n1.p, edge.base.n2.p, prevPt.p);
		// Either adjacent triangle serves; t1 is used unless it is null.
		Tri shareTri = edge.t1 != null ? edge.t1 : edge.t2;
		
		// Clearance uses this seek's own radius, not the obstrRadius argument.
		currEdgeSeek = mesh.getUnobstructedPointOnEdge(radius, new TriPoint(shareTri, newSeek), edge);
		assert currEdgeSeek != null;
		
		return currEdgeSeek;
	}
	
	@Override
	public TriPoint getSeekPt()
	{
		return currEdgeSeek;
	}
	
	@Override
	public boolean updateVisibility(TriPoint prevPt, double obstrRadius, Mesh mesh)
	{
		// When the edge point is blocked, currEdgeSeek is switched to backupPt and tested again;
		// visible is false only if both points are blocked.
		visible = !mesh.isPathObstructed(prevPt, currEdgeSeek, obstrRadius, edgeFilter);
		
		if(!visible)
		{
			currEdgeSeek = backupPt;
			visible = !mesh.isPathObstructed(prevPt, currEdgeSeek, obstrRadius, edgeFilter);
		}
		
		return visible;
	}

	@Override
	public boolean isVisible()
	{
		return visible;
	}
	
	@Override
	public Vector3d getPredictDir()
	{
		if(seekDir == null)
		{
			Tri shareTri = edge.t1 != null ? edge.t1 : edge.t2;
			for(WingedEdgeUse eu : shareTri.eu)
			{
				if(eu.wedge == edge)
				{
					// The cross product of the edge direction with the triangle normal lies in the
					// triangle's plane at a right angle to the edge; its sign follows the
					// orientation of the matching edge use.
					seekDir = Util3D.cross(eu.edgeDir(), shareTri.normal);
					seekDir.normalize();
					break;
				}
			}
		}
		
		return seekDir;
	}
}
