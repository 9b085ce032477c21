/*
 * Scores a candidate direction by how close a wall lies ahead within a comfort distance that grows
 * with speed. Two sweeps are made along the direction: one at full radius, and a thinner uncached
 * one at a quarter radius. Their normalized closeness values are squared and blended 4:1, and the
 * thin sweep's hit also sets the speed limit. Only static methods are offered.
 */
package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;

/**
 * Inverse avoid walls calculator.
 *
 */
public class AvoidWalls implements Serializable {

	static final long serialVersionUID = 1L;
	
	private static final double	STANDING_COMFORT_DIST = Util.feetToMeters(1);
	private static final double	WALKING_COMFORT_DIST = Util.feetToMeters(5);

	private AvoidWalls() {
	}
	
	/**
	 * Slides the direction along nearby walls, then projects it onto the plane of the occupant's
	 * current triangle.
	 */
	public static Vector3d adjustDir(KB kb, OccAgent oa, Senses senses, Vector3d dir) {
		dir = senses.getWallSlider().slide(dir, true);
		inferno.geom.Util.projectAlongZEq(oa.getOcc().tri.plane, dir);
		return dir;
	}
	
	/**
	 * @return cost in [0,1], and the max velocity
	 */
	public static double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir) {
		OccAgent oa = oi.oa;
		double dist = oa.getPos().distance(si.seekCurve.get(1));
		
		double vel = oi.cache.maxVel;
		// Interpolates from 1 ft standing to 5 ft at max speed; at half of max speed it is 3 ft.
		double comfortDist = vel == 0
							? STANDING_COMFORT_DIST
							: STANDING_COMFORT_DIST + oa.getVel().length() / vel * (WALKING_COMFORT_DIST - STANDING_COMFORT_DIST);
		Predicate transientPathFilter = si.transientPathFilter;
		// The sweep stops at the nearer of the seek curve's end point and the comfort distance.
		Senses.WallHit hit = senses.senseNearestWallHit(kb, oa.getRadius(), oa.getLoc(),
						dir, Math.min(dist, comfortDist), transientPathFilter);
		if( hit == null ) {
			return new double[]{0, oi.cache.maxVel};
		}

		if( dist < hit.dist ) {
			return new double[]{0, oi.cache.maxVel};
		}
		
		if( comfortDist < hit.dist ) {
			return new double[]{0, oi.cache.maxVel};
		}
		
		// Closeness grows as the wall nears; a hit at half the comfort distance gives 1 − 0.5 =
		// 0.5, squared to 0.25.
		double y = hit.dist / comfortDist;
		assert( y >= 0 && y <= 1 );
		y = 1 - y;
		
		// Bias higher
		y = y*y;
		
		double radius = oa.getRadius() / 4;
		Senses.WallHit hit2 = senses.senseNearestWallHitUncached(kb, radius , oa.getLoc(),
						dir, comfortDist, transientPathFilter);
		// The thin sweep's hit is shortened by the radius difference so it measures comparable
		// clearance.
		double extraDist = oa.getRadius() - radius;
		double y2 = 0;
		if( hit2 != null ) {
			double dist2 = hit2.dist - extraDist;
			if( dist2 < comfortDist ) {
				dist2 = dist2 / comfortDist;
				dist2 = 1 - dist2;
				
				y2 = dist2*dist2;
			}
		}
		// Weighted 4:1 toward the full-radius sweep.
		y = (4*y + y2) / 5;
		
		// The speed limit uses the thin sweep's raw hit distance, and is unlimited when it misses.
		double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, hit2 != null ? hit2.dist : Double.POSITIVE_INFINITY);
		
		return new double[]{y, maxVel};
	}

}
