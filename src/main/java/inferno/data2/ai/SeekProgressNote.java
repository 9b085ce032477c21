package inferno.data2.ai;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import thunderheadeng.geometry.Inter3D;

/**
*	Used by seek-type goal implementations to track forward progress.
**/
public class SeekProgressNote implements IProgressNote
{
	private final WingedEdge d_nextDoorInPath;
	private final double d_distToGoal;
	
	public SeekProgressNote(WingedEdge nextDoorInPath, double distToGoal)
	{
		d_nextDoorInPath = nextDoorInPath;
		d_distToGoal = distToGoal;
	}
	
	@Override
	public boolean isMakingProgress(KB kb, OccAgent agent, IProgressNote prevNote)
	{
		// without a comparable previous seek note, progress is assumed
		if (!(prevNote instanceof SeekProgressNote))
		{
			return true;
		}
		
		SeekProgressNote prev = (SeekProgressNote)prevNote;
		// Reference comparison, so moving on to a different next door counts as progress.
		if (d_nextDoorInPath != prev.d_nextDoorInPath)
		{
			return true;
		}
		if (d_distToGoal < prev.d_distToGoal)
		{
			return true;
		}
		// waiting close to a closed door that will open again still counts as progress
		if (d_nextDoorInPath != null && d_nextDoorInPath.data.node.isClosed() && !Double.isInfinite(d_nextDoorInPath.data.node.getNextOpenTime(kb)))
		{
			double closest = Math.sqrt(Inter3D.distSqToNearestPtOnLineSeg(d_nextDoorInPath.base.n1.p, d_nextDoorInPath.base.n2.p, agent.getPos()));
			// Within two radii of the door segment, the occupant counts as waiting there. For
			// example, radius 0.3 allows 0.6.
			return closest < agent.getRadius() * 2;
		}
		// Same door, no shorter distance, and the door open or never reopening means no progress.
		return false;
	}
}
