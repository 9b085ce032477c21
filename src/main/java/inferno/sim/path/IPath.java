/*
 * Ordered seek targets with a total length and the door they lead to; includeTail lets partial
 * paths count an estimated remainder.
 */
package inferno.sim.path;

import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;

import thunderheadeng.util.Pair;

public interface IPath
{
	public int getNumPoints(boolean includeTail);
	public IPathSeek pointAt(int i);
	public Pair<WingedEdge, DoorDir> getTargetDoor();
	
	public double length(boolean includeTail);
}
