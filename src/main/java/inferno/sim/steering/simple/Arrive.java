/*
 * Steers an agent straight at a point from an ITpSource, at full speed until within the slowing
 * distance and then in proportion to the remaining distance. It stops within 0.1 m. There is no
 * path following: the seek curve is a direct segment that accepts all edges.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

public class Arrive implements ISteeringBehavior,Serializable{
	static final long serialVersionUID = 1L;
	
	private final double d_slowingDist;
	/**
	 * Only this source is read, on every call, so steering follows the point wherever it moves.
	 */
	private ITpSource d_ptSrc;
	
	public Arrive(final ITpSource pt){
		this(pt, 1.0); //slowing starts one meter from the goal
	}
	/** @param pt
	 * @param slowingDist - distance in meters from the goal below which the output velocity drops under maxVel
	 */
	public Arrive(final ITpSource pt,final double slowingDist) {
		d_ptSrc = pt;
		d_slowingDist = slowingDist;
	}

	@Override
	public void doorCrossed(final double simTime,final OccAgent agent,final DoorQueue curQueue) {
	}

	public double getDistanceToGoal(final KB kb, final OccAgent agent) {
		// Straight-line distance, not path distance.
		return agent.getPos().distance(d_ptSrc.getTriPoint().p);
	}


	@Override public PathFollow getPathFollow(final OccAgent agent) {return null;}


	@Override
	public SeekCurve generateSeekCurve(final KB kb,final OccAgent agent) throws LostException {
		// Direct segment from the agent to the goal; walls are not routed around here.
		final LineSeg3D seek = new LineSeg3D(agent.getPos(), d_ptSrc.getTriPoint().p);
		return Util.generateSeekCurve(kb,agent,seek, EdgeFilters.acceptAll());
	}
	
	@Override
	public Steer steer(final KB kb,final OccAgent agent,final SeekCurve curve,final Predicate<OccAgent> knownAgents) {
        final Vector3d toTarget;
        toTarget = Util3D.vector(agent.getPos(), d_ptSrc.getTriPoint().p);
        // Within 0.1 m: zero velocity, keeping the current facing; this also keeps dist away from
        // zero below.
        if(toTarget.length() < 0.1){
            return new Steer(null,Util3D.VEC_ZERO,agent.getDirFacing(),agent.getOcc().priority,1, Filters.acceptAll());
        }
        final double maxVel = OccAgent.getMaxVel(kb, agent.getOcc());
        final double dist = toTarget.length();
        final double slowingFactor = dist / d_slowingDist; //the lower this is, the lower the goal velocity magnitude is
        // Example with slowing distance 1.0 and maxVel 1.2: at 0.5 m the factor is 0.5, giving
        // 0.6; at 3 m the factor 3 is capped, giving 1.2.
        final double desiredVelMag = Math.min(maxVel * slowingFactor, maxVel);
        final Vector3d desiredVel = new Vector3d(toTarget);
        // Rescales the vector to the agent's position so its length is desiredVelMag.
        desiredVel.scale(desiredVelMag / dist);
        final Vector3d projectedVel = Util.projectAlongZEq(agent.getLoc().tri.plane, desiredVel);
        assert Util.isValid(projectedVel);
        // The projected vector is both the velocity and the facing direction.
        return new Steer(null, projectedVel, projectedVel,agent.getOcc().priority,1,Filters.acceptAll());
	}

}
