/*
 * A path of local seeks followed by tail points and an estimated tail distance. Point counts and
 * lengths without the tail come from Path. With the tail included, indexes past the local points
 * map to tail points, skipping the first one, and become waypoint seeks built on demand. The tail
 * length is the given estimate, not the distance between tail points.
 */
package inferno.sim.path;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.util.ArrayList;

import thunderheadeng.util.Filters;

public class PartialPath extends Path
{
	static final long serialVersionUID = 1L;
	
	private double d_estTailDist;
	private TriPoint[] d_tailPts;
	
	public PartialPath(ArrayList<IPathSeek> path, TriPoint[] tailPts, double estTailDist)
	{
		super(path);
		
		d_tailPts = tailPts;
		d_estTailDist = estTailDist;
	}
	
	public double getLocalDist()
	{
		return super.length(true);
	}
	
	public int getNumLocalPoints()
	{
		return super.getNumPoints(false);
	}
	
	public double getTailDist()
	{
		return d_estTailDist;
	}
	
	@Override
	public int getNumPoints(boolean includeTail)
	{
		int n = super.getNumPoints(false);
		if(includeTail)
		{
			// The first tail point is not counted: 5 local points and 3 tail points give 7.
			n += Math.max(d_tailPts.length - 1, 0);
		}
		
		return n;
	}
	
	@Override
	public IPathSeek pointAt(int i)
	{
		int n = super.getNumPoints(false);
		
		if(i < n)
		{
			return super.pointAt(i);
		}
		else
		{
			// Index n maps to d_tailPts[1]; each call builds a new WaypointSeek that accepts every
			// edge.
			TriPoint tailSeek = d_tailPts[i - n + 1];
			return new WaypointSeek(tailSeek, Filters.acceptAll(WingedEdge.class));
		}
	}
	
	@Override
	public double length(boolean includeTail)
	{
		double dist = getLocalDist();
		if(includeTail)
		{
			dist += getTailDist();
		}
		
		return dist;
	}
	
	@Override
	public String toString()
	{
		return String.format("PartialPath[length=%.2f,localDist=%.2f,tailDist=%.2f]", length(true), getLocalDist(), getTailDist());
	}
}
