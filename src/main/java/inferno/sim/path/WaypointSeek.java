package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * An implementation of IPathSeek which works on a fixed point.
 *
 */
public class WaypointSeek implements IPathSeek, Serializable {
	static final long serialVersionUID = 1L;
	
	private final TriPoint pt;
	private final Predicate<WingedEdge> edgeFilter;
	/**
	 * Counts as visible until updateVisibility is first called.
	 */
	private boolean isVisible = true;
	
	/**
	 * Create an instance of WaypointSeek for the given point.
	 */
	public WaypointSeek(TriPoint pt, Predicate<WingedEdge> edgeFilter) {
		this.pt = pt;
		this.edgeFilter = edgeFilter;
	}
	
	/**
	 * Since we are staying at a fixed point, the seek point never changes.
	 */
	@Override
	public TriPoint updateSeekPt(TriPoint seekSrc, double obstrRadius, Mesh mesh) {
		// The arguments are ignored.
		return pt;
	}
	
	@Override
	public TriPoint getSeekPt() {
		return pt;
	}
	
	/**
	 * Check whether the point is visible from the source point. A point is 
	 * "visible" if there is a straight line path between the two. Note that
	 * for a straight line path between them to be "clear", the point itself
	 * must be surrounded by a circle of radius "obstrRadius".
	 */
	@Override
	public boolean updateVisibility(TriPoint seekSrc, double obstrRadius, Mesh mesh) {
		// The result is cached so that isVisible() can answer without another mesh query. Only
		// edges accepted by edgeFilter are passed to the obstruction test.
		isVisible = !mesh.isPathObstructed(seekSrc, pt, obstrRadius, edgeFilter);
		return isVisible;
	}
	
	@Override
	public boolean isVisible() {
		return isVisible;
	}
	
	@Override
	public Vector3d getPredictDir() {
		//The direct path to the point is the very predictable path we have.
		return null;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("[PathFollow$WaypointSeek: ");
		buffer.append("isVisible=").append(isVisible);
		buffer.append(", pt=").append(pt.p);
		buffer.append("]");
		return buffer.toString();
	}
	
}
