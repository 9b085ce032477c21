/*
 * Commands applied to a simulation Engine through run, each holding its arguments from
 * construction and acting on the engine's KB or an agent when run. MultiOp runs a list of ops in
 * sequence. The blockage, speed-modifier and door ops change what agents can traverse, then call
 * resetDoors on the KB's path estimates, except that SetSpeedModifier skips the reset when no
 * triangle changed. Leave works by swapping an agent's updator for LeaveViaDoorUpdator, which
 * reports crossing the given door.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.DoorDir;
import inferno.data2.ITimeEstimate;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.geom.SeekCurve;
import inferno.sim.ai.IAiCore;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import thunderheadeng.util.Pair;

public interface EngineOp extends Serializable
{
	public void run(Engine e);
	
	public static class MultiOp implements EngineOp
	{
		public final List<EngineOp> ops;
		public MultiOp(EngineOp ... ops)
		{
			// The copy is a mutable list and run re-reads its size on each pass, so an op appended
			// to ops during run is also executed.
			this.ops = new ArrayList<EngineOp>(Arrays.asList(ops));
		}
		
		@Override
		public void run(Engine e)
		{
			for (int i = 0; i < ops.size(); ++i)
				ops.get(i).run(e);
		}
	}
	
	public static class SetAi implements EngineOp
	{
		private final List<OccAgent> d_agents;
		/**
		 * Raw class instantiated reflectively; it needs an accessible no-argument constructor and
		 * must implement IAiCore.
		 */
		private final Class d_aiCoreType;
		
		public SetAi(Class aiCoreType, List<OccAgent> agents)
		{
			d_agents = agents;
			d_aiCoreType = aiCoreType;
		}
		
		@Override
		public void run(Engine e)
		{
			KB kb = e.getKB();
			for (OccAgent agent : d_agents)
			{
				try
				{
					// A new core per agent, so agents never share AI state.
					IAiCore aiCore =  (IAiCore)d_aiCoreType.newInstance();
					aiCore.init(kb, agent);
					agent.setAiCore(aiCore);
				}
				catch (Exception ex)
				{
					// A failure is printed and the loop moves on; that agent keeps whatever AI
					// core it had before.
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static class LeaveViaDoorUpdator implements OccAgent.IUpdator, Serializable
	{
		static final long serialVersionUID = 1L;
		
		private final ANode d_door;
		public LeaveViaDoorUpdator(ANode door)
		{
			d_door = door;
		}
		/**
		 * Produces no movement: the agent stands idle, steering and curve pass through unchanged,
		 * and the packet reports crossing d_door in the direction doorQueue.getDir(null) returns.
		 */
		@Override public OccAgent.UpdatePacket calcUpdate(KB kb, Param P, double dt, OccAgent agent, Steer steer, SeekCurve seekCurve)
		{
			OccAgent.UpdatePacket packet	= new OccAgent.UpdatePacket(agent.getOcc());
			packet.anim = OccAnim.IDLE_STAND;
			packet.steer = steer;
			packet.seekCurve = seekCurve.curve;
			DoorDir dir = d_door.doorQueue.getDir(null);
			packet.crossedDoors.add(new Pair<ANode, DoorDir>(d_door, dir));
			return packet;
		}
	}
	
	public static class AddAgent implements EngineOp
	{
		public final Occupant occ;
		public final boolean controllable;
		
		public AddAgent(Occupant occ, boolean controllable)
		{
			this.occ = occ;
			this.controllable = controllable;
		}
		@Override	public void run(Engine e)
		{
			KB kb = e.getKB();
			kb.addOcc(occ);
			// The occupant must be in the KB before createAgent, and the new agent is initialized
			// with the KB's own parameters.
			kb.createAgent(occ).init(kb, kb.getParams());
		}
	}
	
	public static class Leave implements EngineOp
	{
		public final OccAgent occ;
		public final ANode door;
		
		public Leave(OccAgent occ, ANode door)
		{
			this.occ = occ;
			this.door = door;
		}
		
		@Override	public void run(Engine e)
		{
			// Only replaces the agent's updator; the exit comes from the crossed-door report that
			// updator produces.
			occ.setUpdator(new LeaveViaDoorUpdator(door));
		}
	}
	
	public static class SetForceIdle implements EngineOp
	{
		public final boolean d_flag;
		
		public SetForceIdle(boolean flag)
		{
			d_flag = flag;
		}
		
		@Override	public void run(Engine e)
		{
			KB kb = e.getKB();
			kb.setForceIdle(d_flag);
		}
	}
	
	public static class AddRelation implements EngineOp
	{
		OccAgent d_agent;
		IRelation d_relation;
		
		public AddRelation(OccAgent agent, IRelation relation)
		{
			d_agent = agent;
			d_relation = relation;
		}
		
		@Override	public void run(Engine e)
		{
			d_agent.addRelation(d_relation);
		}
	}
	
	public static class RemoveRelation implements EngineOp
	{
		OccAgent d_agent;
		IRelation d_relation;
		
		public RemoveRelation(OccAgent agent, IRelation relation)
		{
			d_agent = agent;
			d_relation = relation;
		}
		
		@Override	public void run(Engine e)
		{
			d_agent.removeRelation(d_relation);
		}
	}
	
	public static class AddBlockage implements EngineOp
	{
		public final Blockage b;
		
		public AddBlockage(Blockage b)
		{
			this.b = b;
		}
		
		@Override	public void run(Engine e)
		{
			KB kb = e.getKB();
			// Path estimates are reset after the mesh changes so routing accounts for the new
			// blockage.
			b.activate(kb.getMesh());
			kb.getPathEstimates().resetDoors();
		}
	}
	
	public static class RemoveBlockage implements EngineOp
	{
		public final Blockage b;
		
		public RemoveBlockage(Blockage b)
		{
			this.b = b;
		}
		
		@Override	public void run(Engine e)
		{
			KB kb = e.getKB();
			b.deactivate(kb.getMesh());
			kb.getPathEstimates().resetDoors();
		}
	}
	
	public static class SetSpeedModifier implements EngineOp
	{
		public final List<Tri> tris;
		public final SpeedModifier modifier;
		
		public SetSpeedModifier(List<Tri> tris, SpeedModifier modifier)
		{
			this.tris = tris;
			this.modifier = modifier;
		}
		
		@Override	public void run(Engine e)
		{
			boolean resetDoors = false;
			for (Tri t : tris)
			{
				// Short-circuit stops the equals check once a change is found, but every triangle
				// still gets the modifier; e.g. three tris with only the second different trigger
				// a single reset.
				resetDoors = resetDoors || !t.getSpeedModifier().equals(modifier);
				t.setSpeedModifier(modifier);
			}
			
			if (resetDoors)
				e.getKB().getPathEstimates().resetDoors();
		}
	}
	
	public static class SetDoorClosed implements EngineOp
	{
		public final ANode door;
		public final ITimeEstimate est;
		
		public SetDoorClosed(ANode door, ITimeEstimate est)
		{
			this.door = door;
			this.est = est;
		}
		
		@Override	public void run(Engine e)
		{
			door.setClosed(est);
			// Door state changes routing costs, so door estimates are always reset here.
			e.getKB().getPathEstimates().resetDoors();
		}
	}
}
