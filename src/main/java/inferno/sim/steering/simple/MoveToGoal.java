/*
 * Moves an agent along its planned path at maximum speed without reacting to other agents. Each
 * seek-curve call first replans through the PathFollow and then seeks its current seek point.
 * Steering takes the direction of the curve at its start, and it keeps the last nonzero velocity
 * so the agent does not stall.
 */
package inferno.sim.steering.simple;

import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/** a SB that simply move towards goals without considering any other agents (no avoidance). */
public class MoveToGoal implements ISteeringBehavior,Serializable{
	static final long serialVersionUID = 1L;
	
	/**
	 * Starts as zero, so steering before any valid velocity gives a standstill.
	 */
	private Vector3d d_lastVel;
	private final PathFollow d_pathFollow;
	
	public MoveToGoal(final KB kb,final OccAgent agent,final IPathPlanner pathPlanner){
		d_lastVel = new Vector3d();
		d_pathFollow = new PathFollow(kb, agent, pathPlanner);
	}

	public String getName() {
		return "Direct Navigation, No Reactive Steering";
	}


	@Override
	public void doorCrossed(final double simTime,final OccAgent agent,final DoorQueue curQueue) {
		// Door crossings are passed on to the planner, which owns the path state.
		d_pathFollow.getPathPlanner().doorCrossed(simTime, agent, curQueue);
	}


	@Override public PathFollow getPathFollow(final OccAgent agent) {return d_pathFollow;}

	@Override
	public SeekCurve generateSeekCurve(final KB kb,final OccAgent agent) throws LostException {
		// Must run before getSeekPt so the seek point reflects the current plan.
		d_pathFollow.planPath(kb,agent);
		final Point3d pos = agent.getPos();
		final TriPoint target = d_pathFollow.getSeekPt();
		final LineSeg3D seek;
		// With the agent on the seek point, a segment to it would have no direction, so a one-unit
		// step along the predicted direction is used.
		if(pos.epsilonEquals(target.p,1e-06)){
			// already at the seek point: head along the predicted direction instead
			final Vector3d futureDir = SteerUtil.getPredictDir(agent, d_pathFollow);
				seek = new LineSeg3D(pos,Util3D.add(pos,futureDir));
		}else{
			seek = new LineSeg3D(agent.getPos(), target.p);
		}
		// Edges are filtered by the planner's transient edge filter for this agent.
		return Util.generateSeekCurve(kb,agent,seek, d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb, agent));
	}



	@Override
	public Steer steer(final KB kb,final OccAgent agent,final SeekCurve curve,final Predicate<OccAgent> knownAgents) {
		final Vector3d newVel = getDesiredVel(curve.curve, agent.getOcc().tri, OccAgent.getMaxVel(kb, agent.getOcc()));
		// An invalid or zero result keeps the previous velocity, so the agent does not stop on a
		// degenerate curve.
		if(Util.isValid(newVel) && newVel.lengthSquared()>0) d_lastVel=newVel;//don't overwrite last with 0
		return new Steer(null,d_lastVel,d_lastVel,agent.getOcc().priority,1,Filters.acceptAll());
		
	}

	public static Vector3d getDesiredVel(final IParametric3D path, final Tri tri, final double maxVel) {
		// Tangent at parameter 0, the start of the curve; normalizing and scaling makes the speed
		// always maxVel whatever the curve's shape.
		final Vector3d desiredVelocity = path.getTangent(0);
		desiredVelocity.normalize();
		desiredVelocity.scale(maxVel);

        Util.projectAlongZEq(tri.plane,desiredVelocity);
        assert Util.isValid(desiredVelocity);
		return desiredVelocity;
	}
  
}
