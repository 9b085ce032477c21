package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Calculate the separation move to keep from encroaching on a conflicting occupant
 * and what velocities to limit seek toward those conflicting occupants.
 *
 */
public abstract class ASeparationCalc implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Null means not separating; set only by init.
	 */
	private Vector3d				d_idealMoveVec;
	private double					d_idealMoveDist;

	public boolean isSeparating() {
		return d_idealMoveVec != null;
	}
	
	public Vector3d getMoveVec() {
		return d_idealMoveVec;
	}
	
	public void init(KB kb, WallSlider ws, OccInfo oi, SeekInfo si, Senses senses) {
		Pair<Vector3d,Double> res = calcMove(kb, ws, oi, si, senses);
		d_idealMoveVec = res.v1;
		d_idealMoveDist = res.v2;
	}
	
	/**
	 * @return cost and max velocity; cost=0 when dir follows the separation direction
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir) {
		if( d_idealMoveVec == null )
			return new double[]{0, oi.cache.maxVel};

		// Standing still costs nothing only when no separation move is needed; otherwise it gets
		// full cost and zero speed.
		if( dir == null )
			return d_idealMoveDist == 0
						? new double[]{0, oi.cache.maxVel}
						: new double[]{1, 0};
		
		double dot = InvSteerUtil.clampCost(dir.dot(d_idealMoveVec));
		// Direction aligned with the separation move gives cost 0.
		double cost = 1 - dot; // desirability
		
		// Distance still to cover along dir. Example: ideal 0.5 and dot 0.6 give 0.3 to stop
		// within.
		double dist = dot == 0 ? 0 : d_idealMoveDist * dot;
		
		double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, dist);

		return new double[]{cost, maxVel};
	}
	
	/**
	 * @return ideal move direction and magnitude, or null direction if not moving away from occ.
	 */
	protected abstract Pair<Vector3d,Double> calcMove(KB kb, WallSlider ws, OccInfo oi, SeekInfo si, Senses perceivedOccs);
	
}
