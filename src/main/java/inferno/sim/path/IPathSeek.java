/*
 * A path target that moves. updateSeekPt places it relative to the previous point,
 * updateVisibility then checks it from that point, and the getters return the last results.
 */
package inferno.sim.path;

import inferno.data2.Mesh;
import inferno.data2.TriPoint;

import javax.vecmath.Vector3d;

public interface IPathSeek
{
	public TriPoint updateSeekPt(TriPoint prevPt, double obstrRadius, Mesh mesh);
	public TriPoint getSeekPt();
	
	public boolean updateVisibility(TriPoint prevPt, double obstrRadius, Mesh mesh);
	public boolean isVisible();
	
	public Vector3d getPredictDir();
}
