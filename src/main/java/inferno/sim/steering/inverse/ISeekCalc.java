/*
 * Contract for the seek part of inverse steering. An implementation is initialised with a
 * continuation curve, then supplies candidate seek directions, separation, the sensing field of
 * view and per-direction costs. It also builds seek curves, reacts to door crossings and exposes
 * the path follower.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Inverse seek steering cost calculator.
 *
 */
public interface ISeekCalc {

	void init(KB kb, OccInfo oi, IParametric3D seekContinueCurve);

	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo si, Separation sep);

	Separation getSeparation(KB kb, OccAgent oa);

	/**
	 * Get default sensing FOV.
	 */
	double getSensingFOV(KB kb, OccAgent oa);
	
	double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d seekDir, Vector3d originalFreeDir);

	boolean isSeeking(KB kb, OccInfo oi, SeekCurve seekCurve);
	
	boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d guessSeekDir, Vector3d dir1);

	void doorCrossed(double simTime, OccAgent oa, DoorQueue oldDoorQ);

	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

	PathFollow getPathFollow(OccAgent oa);

}
