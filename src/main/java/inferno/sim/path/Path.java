/*
 * A polyline of seek points parameterized by t from 0 to 1 over its total length. The total length
 * and each point's t are memoized from the seek points at first use, so later moves of those
 * points are not reflected. triPointAt binary-searches the t table and interpolates inside a
 * segment; nearPt projects a position onto the nearest segment and returns its t. findMaxTrue
 * bisects t against a caller's test.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

public class Path implements IPath, Serializable
{
	static final long serialVersionUID = 1L;
	
	private ArrayList<IPathSeek> d_path;
	/**
	 * Normalized arc length at each point, built lazily by getTForPt.
	 */
	private double[] d_tForPt;
	
	/**
	 * Total length cached on first call; includeTail is ignored here.
	 */
	private Double memoLength = null;
	
	public Path(ArrayList<IPathSeek> path)
	{
		assert path.size() >= 2;
		
		d_path = path;
	}
	
	public IPathSeek getGoal()
	{
		return d_path.get(d_path.size() - 1);
	}
	
	private double[] getTForPt()
	{
		if(d_tForPt == null)
		{
			d_tForPt = new double[d_path.size()];
			double totalDist = length(true);
			
			// A zero-length path gets all t values 0, which avoids dividing by zero.
			if(totalDist == 0)
			{
				Arrays.fill(d_tForPt, 0);
			}
			else
			{
				double currDist = 0;
				
				for(int i=0; i<d_path.size(); i++)
				{
					if(i == 0)
					{
						d_tForPt[i] = 0;
					}
					else
					{
						double segDist = length(i-1);
						// Segments of length 3 and 1 give t values 0, 0.75 and 1.
						d_tForPt[i] = (currDist + segDist) / totalDist;
						currDist += segDist;
					}
				}
			}
		}
		
		return d_tForPt;
	}
	
	@Override
	public Pair<WingedEdge, DoorDir> getTargetDoor()
	{
		IPathSeek goal = getGoal();
		if(goal == null)
		{
			return null;
		}
		
		WingedEdge door = null;
		DoorDir dir = null;
		// Only door and exit seeks name a door; any other goal type yields null.
		if(goal instanceof DoorSeek)
		{
			door = ((DoorSeek) goal).door;
			dir = ((DoorSeek) goal).dir;
		}
		else if(goal instanceof ExitSeek)
		{
			door = ((ExitSeek) goal).edge;
			dir = DoorDir.getExitDir(door.data.node);
		}
		
		return door != null ? new Pair<WingedEdge, DoorDir>(door, dir) : null;
	}
	
	@Override
	public IPathSeek pointAt(int i)
	{
		return d_path.get(i);
	}
	
	@Override
	public int getNumPoints(boolean includeTail)
	{
		return d_path.size();
	}
	
	public ArrayList<IPathSeek> getPoints()
	{
		return d_path;
	}
	
	@Override
	public double length(boolean includeTail)
	{
		if(memoLength == null)
		{
			double dist = 0;
			for(int i=0; i<d_path.size()-1; i++)
			{
				dist += length(i);
			}
			memoLength = dist;
		}
		
		return memoLength;
	}
	
	public double length(int i)
	{
		return d_path.get(i).getSeekPt().p.distance(d_path.get(i + 1).getSeekPt().p);
	}
	
	public Vector3d dirAt(double t)
	{
		// The probe looks 0.01 ahead, so t is capped at 0.99 to keep the probe inside the path.
		double t0 = Math.min(t, 0.99); // at the end: the direction of the last stretch
		Point3d curr = pointAt(t0);
		Point3d farther = pointAt(t0 + 0.01);
		
		Vector3d dir = new Vector3d(farther);
		dir.sub(curr);
		dir.normalize();
		
		return dir;
	}
	
	private Point3d pointAlong(TriPoint start, TriPoint end, double alongDist)
	{
		Vector3d dir = new Vector3d(end.p);
		dir.sub(start.p);
		dir.normalize();
		dir.scale(alongDist);
		dir.add(start.p);
		
		return new Point3d(dir);
	}
	
	public TriPoint triPointAt(double t)
	{
		double[] tForPt = getTForPt();
		// On a miss binarySearch returns -(insertion point) - 1, so -index-2 is the point just
		// before t; it is clamped to 0 for t below 0.
		int index = Arrays.binarySearch(tForPt, t);
		
		if(index >= 0)
		{
			return d_path.get(index).getSeekPt();
		}
		else
		{
			int prevIndex = Math.max(-index-2, 0);
			// A t past the last point returns the last point.
			if(prevIndex == tForPt.length - 1)
			{
				return d_path.get(tForPt.length - 1).getSeekPt();
			}
			else
			{
				TriPoint start = d_path.get(prevIndex).getSeekPt();
				TriPoint end = d_path.get(prevIndex + 1).getSeekPt();
				double tStart = tForPt[prevIndex];
				double tEnd = tForPt[prevIndex + 1];
				
				// A zero-length segment returns its start point rather than dividing by zero.
				if(tEnd == tStart)
				{
					return start;
				}
				else
				{
					// With t values 0 and 0.75 at the ends, t = 0.5 lies two thirds of the way
					// along; the result keeps the start point's triangle.
					double relativeT = (t - tStart) / (tEnd - tStart);
					Point3d p = Util3D.linesegPoint(start.p, end.p, relativeT);
					return new TriPoint(start.tri, p);
				}
			}
		}
	}
	
	public Point3d pointAt(double t)
	{
		return triPointAt(t).p;
	}
	
	public double project(double currT, double dist)
	{
		// Converts a distance into a change of t; the result can exceed 1.
		return currT + dist / length(true);
	}
	
	public double nearPt(Point3d pos, Point3d outPos)
	{
		assert !Double.isNaN(pos.x);
		
		if(length(true) == 0)
		{
			if(outPos != null)
			{
				outPos.set(pos);
			}
			// A zero-length path reports t = 1 and echoes the position.
			return 1.0;
		}
		else
		{
			int bestIndex = -1;
			Point3d bestPt = null;
			double bestDistSq = Double.MAX_VALUE;
			
			for(int i=0; i<d_path.size()-1; i++)
			{
				Point3d pathPt = d_path.get(i).getSeekPt().p;
				Point3d nextPt = d_path.get(i + 1).getSeekPt().p;
				
				// Every segment is tried; on a tie the earlier segment wins because the comparison
				// is strict.
				Point3d nearPt = Inter.nearPointOnLineSeg(pos, pathPt, nextPt);
				double distSq = pos.distanceSquared(nearPt);
				
				if(distSq < bestDistSq)
				{
					bestIndex = i;
					bestPt = nearPt;
					bestDistSq = distSq;
				}
			}
			
			double t = Double.NaN;
			if(bestPt != null)
			{
				double dist = 0;
				for(int i=0; i<bestIndex; i++)
				{
					dist += length(i);
				}
				dist += d_path.get(bestIndex).getSeekPt().p.distance(bestPt);
				// With segments of length 3 and 1 and the nearest point 0.5 into the second, t =
				// (3 + 0.5) / 4 = 0.875.
				t = dist / length(true);
				
				if(outPos != null)
				{
					outPos.set(bestPt);
				}
			}
			
			return t;
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("Path[length=%.2f, points=%d, end=%s]", length(false), getNumPoints(false), pointAt(1.0));
	}
	
	/**
	 * Bisects between min and max and returns the largest tested t that passed, or min if none
	 * did; this assumes test holds up to some t and fails after it. With min 0, max 1 and spacing
	 * 0.1 it runs 4 tests.
	 */
	public double findMaxTrue(Test test, double min, double max, double spacing)
	{
		double t = min;
		double testedT = max;
		
		while(testedT - t > spacing)
		{
			double testT = (t + testedT) / 2;
			boolean testResult = test.test(this, testT);
			
			if(testResult)
			{
				t = testT;
			}
			else
			{
				testedT = testT;
			}
		}
		
		return t;
	}

	public interface Test
	{
		public boolean test(Path path, double t);
	}
}
