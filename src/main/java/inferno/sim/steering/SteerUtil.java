/*
 * Predicts where an occupant agent is heading and what space it will sweep. It gives a point ahead
 * from velocity times time and a unit heading from velocity. It also gives a box covering the
 * agent's body swept forward along a direction, over a given distance or over current speed times
 * a look-ahead time. getPredictDir uses the seek's own prediction when there is one, and otherwise
 * the direction toward the next seek point.
 */
package inferno.sim.steering;

import inferno.data2.Occupant;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.OccAgent;
import inferno.sim.path.IPathSeek;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.Util3D;

/**
 * Shared steering prediction calcs.
 *
 */
public class SteerUtil {

	private static final Vector3d ZDIR = new Vector3d(0, 0, 1);
	
	/**
	 * The sweep direction is the current velocity, normalized.
	 */
	public static Box3d getPredFrus(OccAgent oa, double timeOrDistAhead, boolean useDist) {
		Vector3d dir = Inter.normalize(oa.getVel());
		return getPredFrus(oa, dir, timeOrDistAhead, useDist);
	}

	public static Box3d getPredFrus(OccAgent oa, Vector3d dir, double timeOrDistAhead, boolean useDist) {
		return getPredFrus(oa.getOcc(), oa.getPos(), dir, timeOrDistAhead, useDist);
	}

	/** timeOrDistAhead === time if useDist is false. */
	public static Box3d getPredFrus(Occupant occ, Point3d pos,
					Vector3d dir, double timeOrDistAhead, boolean useDist) {
		// Copied so that scaling td below leaves the caller's dir unchanged.
		Vector3d td = new Vector3d(dir);
		double r = occ.getCollisionRadius();
		// Crossing with +Z gives a horizontal perpendicular, scaled to the collision radius, so
		// the box is two radii wide across the heading.
		Vector3d lat = Inter.scaleEq(Inter.normalizeEq(Inter.cross(td, ZDIR)), r);
		Vector3d vz = new Vector3d(0,0, occ.height);
		
		double dist;
		if( useDist ) {
			dist = timeOrDistAhead;
		}
		else {
			double time = timeOrDistAhead;
			dist = getPredDistance(occ, time);
		}
		// td now spans the look-ahead; with a unit dir at speed 1.2 and time 2, it is 2.4 long.
		td.scale(dist);
		
		Point3d b00 = new Point3d();
		b00.sub(pos, lat);
		
		Point3d b10 = new Point3d();
		b10.add(pos, lat);
		
		Point3d b11 = new Point3d();
		b11.add(b10, vz);
		
		Point3d b01 = new Point3d();
		b01.add(b00, vz);
		
		Point3d b00off = new Point3d();
		b00off.add(b00, td);
		
		Point3d b10off = new Point3d();
		b10off.add(b10, td);
		
		Point3d b11off = new Point3d();
		b11off.add(b11, td);
		
		Point3d b01off = new Point3d();
		b01off.add(b01, td);
		
		// Four corners of the body rectangle at pos (left and right, floor and head height) plus
		// the same four shifted by td; the Box3d is built from these eight points.
		Point3d[] frusPts = new Point3d[]{b00, b10, b11, b01, b00off, b10off, b11off, b01off};
		return new Box3d(frusPts);
	}
	
	public static double getPredDistance(Occupant occ, double timeAhead) {
		// Uses speed only, not direction; for example 1.5 m/s over 2 s gives 3 m.
		return occ.vel.length() * timeAhead;
	}
	
	public static Point3d getPredPoint(OccAgent agent, double time) {
		Vector3d pvel = new Vector3d(agent.getVel());
		pvel.scale(time);
		return Inter.add(agent.getPos(), pvel);		
	}

	public static Vector3d getPredVec(OccAgent oa) {
		Vector3d v = new Vector3d(oa.getVel());
		v.normalize();
		return v;
	}
	
	public static Vector3d getPredictDir(OccAgent oa, PathFollow pathFollow) {
		IPathSeek seek = pathFollow.getSeek();
		Vector3d dir = seek.getPredictDir();
		if( dir != null )
			return dir;
		
		IPathSeek seekNext = pathFollow.getNextSeek();
		// When the current and next seek are the same object, it measures from the agent's
		// position; otherwise it measures from the current seek point to the next one.
		dir = Util3D.vector(seek == seekNext ? oa.getPos() : seek.getSeekPt().p, seekNext.getSeekPt().p);
		Util.safeNormalize(dir, 1e-9);
		
		return dir;
	}
	
}
