/*
 * Writes the occupant visualization stream one frame at a time. Each writeFrame call compares the
 * given agents and the assistance relations between them with what the trackers hold from earlier
 * calls. Any arrivals, departures and relation changes go into one record in a separate
 * interleaved block. Then every tracked agent's position, orientation, speed, animation and state
 * is written to the main stream, and that frame is indexed by its time and stream position.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class OccVisWriter extends AVisWriter implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * Block size handed to the interleaved block writer that carries the added and removed
	 * records.
	 */
	private final static int DEFAULT_AGENT_BLOCK_SIZE = 134000;
	private final static int VERSION = 10;
	private final static int FLAGS = 0;
	
	// Occupant properties
	public final static int OCCPROP_DONE = 0;
	/**
	 * Property tags, each written before its value in an agent description; OCCPROP_DONE (0) ends
	 * the list.
	 */
	public final static int OCCPROP_RADIUS = 1;
	public final static int OCCPROP_COLOR = 2;
	public final static int OCCPROP_SEED = 3;
	public final static int OCCPROP_MODELID = 4;
	public final static int OCCPROP_HEIGHT = 5;
	public final static int OCCPROP_OPTIONS = 6;
	// Occupant options
	public final static int OPT_CONTROLLED = 0x01;
	// Occupant states
	public final static byte STATE_NEEDS_ASSISTANCE = 0x01;
	
	private final OccTracker d_occs = new OccTracker();
	/**
	 * Equals-based, so the new Relation objects built each frame match those from the previous
	 * frame; under identity every relation would look removed and re-added on each frame.
	 */
	private final RelationTracker d_relations = new RelationTracker();
	
	private final InterleavedBlockWriter d_agentDataBlockWriter = new InterleavedBlockWriter(this, DEFAULT_AGENT_BLOCK_SIZE);
	
	public OccVisWriter(String fname) {
		super(fname, VERSION, FLAGS);
	}
	
	/**
	 * After the default fields are read, the block writer gets its own deserialize step.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		d_agentDataBlockWriter.deserialize();
	}
	
	@Override
	protected void writeCustomHeaderData(KB kb, DataOutputStream out) throws IOException {
		// Only the agent block writer is set up here; nothing is written to out.
		d_agentDataBlockWriter.init();
	}
	
	public void writeFrame(KB kb, double t, List<OccAgent> agents)  {
		DataOutputStream out = getStream();
		
		try {
			Set<Relation> relations = getRelations(agents);
			
			// Sort out added/removed
			List<OccAgent> agentsAdded = new ArrayList<>();
			List<OccAgent> agentsRemoved = new ArrayList<>();
			List<Relation> relationsAdded = new ArrayList<>();
			List<Relation> relationsRemoved = new ArrayList<>();
			// Both trackers are updated before anything is written, so the added and removed lists
			// are fixed for the whole frame.
			d_occs.beginUpdate(agents, agentsAdded, agentsRemoved);
			d_relations.beginUpdate(relations, relationsAdded, relationsRemoved);
			
			// Write out agents added / removed to agent block
			writeAgentData(t, agentsAdded, agentsRemoved, relationsAdded, relationsRemoved);
			
			// Write agent frame data to main out stream
			long pos = getPos();
			// Tracked agents still include the ones flagged removed in this call, so a departing
			// agent appears in one last frame before endUpdate drops it.
			writeAgentUpdate(out, d_occs.getObjs());
			// Links the frame's time to the stream position taken before its update was written.
			writeFrameIx(t, pos);
			
			// Finish updating
			d_occs.endUpdate(agentsRemoved);
			d_relations.endUpdate(relationsRemoved);
		}
		catch(IOException e) { e.printStackTrace(); }
	}
	
	private void writeAgentData(double t, List<OccAgent> agentsAdded, List<OccAgent> agentsRemoved,
			List<Relation> relationsAdded, List<Relation> relationsRemoved) throws IOException {
		// A frame with no changes writes no record to the block.
		if (agentsAdded.isEmpty() && agentsRemoved.isEmpty()
				&& relationsAdded.isEmpty() && relationsRemoved.isEmpty()) return;  // Skip -- no agents or relations added or removed
		
		d_agentDataBlockWriter.beginWrite();
		final DataOutputStream out = new DataOutputStream(d_agentDataBlockWriter);
		
		long pos = d_agentDataBlockWriter.getPos();
		// The 0 is overwritten with 1 once the record is fully written, so a record still holding
		// 0 was not finished.
		out.writeByte(0); // Incomplete write marker
		out.writeFloat((float) t);
		
		// Write out agents added / removed
		writeAgentsAdded(out, agentsAdded);
		writeAgentsRemoved(out, agentsRemoved);
		writeRelationsAdded(out, relationsAdded);
		writeRelationsRemoved(out, relationsRemoved);
		
		// Mark command as complete
		long endPos = d_agentDataBlockWriter.getPos();
		// Seeks back to the marker, overwrites it, then returns to the end so that later writes
		// continue after this record.
		d_agentDataBlockWriter.setPos(pos);
		out.writeByte(1);
		d_agentDataBlockWriter.setPos(endPos);
		
		// Flush and reset
		d_agentDataBlockWriter.endWrite();
	}
	public static void writeAgentsAdded(DataOutputStream out,
			Collection<? extends OccAgent> agents) throws IOException {
		out.writeInt(agents.size());
		for(OccAgent agent:agents) {
			writeAgentDesc(out, agent);
		}
	}
	protected static void writeAgentDesc(DataOutputStream out, OccAgent agent) throws IOException {
		Occupant occ = agent.getOcc();
		out.writeInt(occ.id);
		// Strings are written as UTF-16 chars ending in a null char, with no length prefix.
		out.writeChars(occ.name);
		out.writeChar('\0');
		out.writeInt(OCCPROP_RADIUS);
		out.writeDouble(occ.radius);
		out.writeInt(OCCPROP_HEIGHT);
		out.writeFloat(occ.height);
		out.writeInt(OCCPROP_COLOR);
		out.writeFloat(theUtil.toCCf((float) occ.visColor.x));
		out.writeFloat(theUtil.toCCf((float) occ.visColor.y));
		out.writeFloat(theUtil.toCCf((float) occ.visColor.z));
		out.writeInt(OCCPROP_SEED);
		out.writeLong(occ.rseed);
		if (occ.modelid != null) {
			out.writeInt(OCCPROP_MODELID);
			out.writeChars(occ.modelid);
			out.writeChar('\0');
		}
		// The model id and the options are written only when present, so descriptions vary in
		// length and end only at the OCCPROP_DONE tag.
		int options = 0;
		if (isControlled(agent)) options |= OPT_CONTROLLED;
		if (options != 0) {
			out.writeInt(OCCPROP_OPTIONS);
			out.writeInt(options);
		}
		out.writeInt(OCCPROP_DONE);
	}
	public static void writeAgentsRemoved(DataOutputStream out,
			Collection<? extends OccAgent> agents) throws IOException {
		out.writeInt(agents.size());
		for(OccAgent agent:agents) {
			// A removal carries only the occupant id.
			out.writeInt(agent.getOcc().id);
		}
	}
	public static void writeRelationsAdded(DataOutputStream out,
			Collection<? extends Relation> relations) throws IOException {
		out.writeInt(relations.size());
		for(Relation relation:relations) {
			out.writeByte(relation.type);
			out.writeInt(relation.occ1.getId());
			out.writeInt(relation.occ2.getId());
		}
	}
	public static void writeRelationsRemoved(DataOutputStream out,
			Collection<? extends Relation> relations) throws IOException {
		out.writeInt(relations.size());
		for(Relation relation:relations) {
			out.writeByte(relation.type);
			out.writeInt(relation.occ1.getId());
			out.writeInt(relation.occ2.getId());
		}
	}
	private static boolean isControlled(OccAgent agent) {
		// Just a simple check to see if a controlled occupant goal exists
		for(IGoal goal:agent.getOcc().goal) {
			if(goal instanceof ControlledOccGoal) return true;
		}
		return false;
	}
	
	public static void writeAgentUpdate(DataOutputStream out,
			Collection<? extends OccAgent> agents) throws IOException {
		// A count, then one fixed-size entry per agent: int id, three position floats, three
		// orientation floats, a speed float, an animation byte and a state byte.
		out.writeInt(agents.size());
		for(OccAgent agent:agents) {
			writeAgentFrame(out, agent);
		}
	}
	
	protected static void writeAgentFrame(DataOutputStream out, OccAgent agent) throws IOException {
		Occupant occ = agent.getOcc();
		out.writeInt(occ.id);
		Point3d displayLoc = occ.getDisplayLoc();
		out.writeFloat((float) displayLoc.x);
		out.writeFloat((float) displayLoc.y);
		out.writeFloat((float) displayLoc.z);
		Vector3d unitOrient = new Vector3d(occ.orient);
		// Normalized only above length 0.01, so a zero or near-zero orientation is written
		// unchanged rather than divided by a tiny length.
		if (unitOrient.length() > 0.01) unitOrient.normalize();
		out.writeFloat((float) unitOrient.x);
		out.writeFloat((float) unitOrient.y);
		out.writeFloat((float) unitOrient.z);
		out.writeFloat(occ.terrainSpeed);
		// The animation is sent as its enum ordinal in a single byte.
		out.writeByte((byte)occ.anim.ordinal());
		byte state = 0;
		if (agent.isAwaitingAssistance()) state |= STATE_NEEDS_ASSISTANCE;
		out.writeByte(state);
	}
	
	
	public static Set<Relation> getRelations(Collection<OccAgent>  agents) {
		// Convert to relations list
		Set<Relation> relations = new LinkedHashSet<>();  // Want a deterministic ordering
		for(OccAgent agent:agents) {
			for(IRelation rel:agent.getRelations()) {
				// Both sides of one assistance pair build the same Relation, helper first and
				// helped agent second, so the set keeps it only once.
				if (rel instanceof IRelation.AssistedBy) {
					IRelation.AssistedBy r = (IRelation.AssistedBy) rel;
					if (r.agentHelping != null) // no relation until the helper is set
						relations.add(new Relation(Relation.OCCRELATION_ASSISTING, r.agentHelping, agent));
				}
				else if (rel instanceof IRelation.Assisting) {
					IRelation.Assisting r = (IRelation.Assisting) rel;
					relations.add(new Relation(Relation.OCCRELATION_ASSISTING, agent, r.agentBeingHelped));
				}
			}
		}
		return relations;
	}
	
	public static class RelationTracker extends ObjectTracker<Relation> {
		public RelationTracker() {
			super(false); // Use equals objects not identity comparison
		}
	}
	
	public static class Relation implements Serializable {
		static final long serialVersionUID = 1L;
		
		public static final byte OCCRELATION_ASSISTING = 0;
		
		public byte type;
		public OccAgent occ1;
		public OccAgent occ2;
		public Relation(byte type, OccAgent occ1, OccAgent occ2) {
			this.type = type;
			this.occ1 = occ1;
			this.occ2 = occ2;
		}
		@Override
		public boolean equals(Object obj) {
			// Agents are compared by identity, and hashCode uses identityHashCode to match, so
			// equal relations always hash alike.
			return obj == this ||(obj instanceof Relation && ((Relation) obj).type == type &&
					((Relation) obj).occ1 == occ1 && ((Relation) obj).occ2 == occ2);
		}
		@Override
		public int hashCode() {
			return 153239546 + type + System.identityHashCode(occ1) + System.identityHashCode(occ2);
		}
	}
}
