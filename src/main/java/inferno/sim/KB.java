package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AppearanceMod;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.IProps;
import inferno.data2.Mesh;
import inferno.data2.NullProps;
import inferno.data2.Obscuration;
import inferno.data2.OccLocator;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.WingedEdgeUse;
import inferno.data2.ai.ControlledOccGoal;
import inferno.geom.Inter;
import inferno.sim.path.Estimate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Knowledge base holding the simulation state. In order
 *	to save the entire state of the system, just dump kb.
 */
public class KB implements Serializable
{
	static public final boolean	DEBUG_PATHS = System.getProperty("DEBUG_PATHS") != null;
	static public final boolean	DEBUG_STEERING = System.getProperty("DEBUG_STEERING") != null;

	static final long	serialVersionUID = 1L;
	/**
	 * The fixed seed keeps the door-queue shuffle order the same from run to run. This field is
	 * not transient, so a saved and restored state carries on the same random sequence.
	 */
	private Random		Q_SHUFFLER = new Random(1000);

	private final Param				d_param;
	private Estimate				d_pathEstimates;
	private final List<ANode>	d_nodes;
	private final List<ANode>	d_stairNodes, d_doorNodes; // Helper lists for simulation.
	private final List<DoorQueue> d_doors;
	private final Set<ANode>			d_queuingDoors;
	private final List<Occupant>	d_occs;
	private final List<OccAgent>	d_agents;
	private final List<OccAgent>	d_allAgentsEver; // Even those pruned.
	private final OccLocator		d_occFinder;
	private final ElevatorControl	d_elevatorSched;
	private final List<Blockage>	d_blockages;
	private final List<Obscuration>	d_obscurations;
	private final BitSet				d_obscurationIds; // Used in getNextObscurationId() to get next available ID.
	private final List<AppearanceMod>	d_appearanceMods;
	private final BitSet				d_appModIds; // Used in getNextAppearanceModId() to get next available ID.
	private final List<Camera>			d_cameras;
	private final List<CameraAgent>	d_camAgents;
	private final Set<OccAgent>	d_cycleBreakers;
	/**
	 * Rebuilt lazily by getBlockageMap(). After deserialization it is null, so the first lookup
	 * rebuilds it from d_blockages.
	 */
	private transient Map<String, List<Blockage>>	d_blockageNameCache;
	// Temp caches of stuff for sim:
	private transient Map<Integer, ANode>			d_animatedNodesCache = null;
	private transient Map<Integer, Obscuration>	d_obscurationIdCache = null;

	private final List<Object>	d_meta;
	private IProps					d_props;
	private double					d_simTime;
	private double					d_maxInUseVel = Double.NaN;	// Cache.
	private final Vector3d		d_gravityAccel;
	private Mesh					d_navMesh;
	/** Mesh built from the geometry that comes into the sim. */
	private Mesh					d_geomMesh;
	private final NavigableMap<Double, EngineOp>	d_events;
	private final OccStats	d_occStats;
	/** If true, all occupants, including agents, don't move. */
	private boolean						d_forceIdle;


	public KB(Param param)
	{
		d_param = param;
		d_nodes = new Vector<ANode>();
		d_occs = new ArrayList<Occupant>();
		d_agents = new ArrayList<OccAgent>();
		d_allAgentsEver = new ArrayList<OccAgent>();
		d_occFinder = new OccLocator();
		// Gravity points along negative z, so z is up.
		d_gravityAccel = new Vector3d(0, 0, -9.8);

		d_doors = new ArrayList<DoorQueue>();
		d_doorNodes = new ArrayList<ANode>();
		d_stairNodes = new ArrayList<ANode>();
		d_props = new NullProps();
		d_pathEstimates = new Estimate(this);
		d_elevatorSched = new ElevatorControl();
		d_blockages = new ArrayList<Blockage>();
		d_obscurations = new ArrayList<Obscuration>();
		d_obscurationIds = new BitSet();
		d_appearanceMods = new ArrayList<AppearanceMod>();
		d_appModIds = new BitSet();
		d_cameras = new ArrayList<Camera>();
		d_camAgents = new ArrayList<CameraAgent>();
		d_cycleBreakers = new HashSet<OccAgent>();

		d_events = new TreeMap<Double, EngineOp>();
		d_occStats = new OccStats();
		// An identity set with insertion order. updateDoors() copies it before shuffling.
		d_queuingDoors = new LinkedIdentityHashSet();
		d_forceIdle = false;
		d_meta = new ArrayList<Object>();
	}

	// Save nodes (since there are self references not all nodes may be copied as part of object state).
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Default fields go first, then each node's self-reference data in d_nodes order.
		// readObject must read them back in exactly this order.
		out.defaultWriteObject();
		for (ANode node : d_nodes)
			node.writeSelfRefData(out);
	}

	// Saving nodes corresponds to reading them here.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// d_nodes is already restored by defaultReadObject, so the per-node data is read in the
		// same node order it was written.
		in.defaultReadObject();
		for (ANode node : d_nodes)
			node.readSelfRefData(in);
	}

	public synchronized boolean getForceIdle()
	{
		return d_forceIdle;
	}
	/** Should this just call engine or should engine call this?.. probably the latter... */
	public synchronized void setForceIdle(boolean forceIdle)
	{
		d_forceIdle = forceIdle;
	}

	/** Empty hook; to be used by subclasses to do periodic maintenance. */
	public void clearPerTimeStepCaches() {}
	
	/**
	 * Density-based flow applies only when reactive steering is off and the density option is set.
	 * Otherwise an infinite specific_flowrate_max means unlimited flow.
	 */
	public IDoorFlowrate getDefaultFlowrate()
	{
		// Density-based door flow only applies without reactive steering (e.g. e4-style prescriptive steering).
		if (!d_param.reactive_steering && d_param.door_flow_from_density)
			return IDoorFlowrate.FROM_DENSITY;

		// Not using e4 formula, but flow can still be finite or infinite due to the maximum...
		return	Double.isInfinite(d_param.specific_flowrate_max) 
				?	IDoorFlowrate.UNLIMITED :
					IDoorFlowrate.SPECIFIC_FLOW;
	}

	public NavigableMap<Double, EngineOp> getEvents()	{ return d_events; }

	public void addEvent(Double time, EngineOp op)
	{
		// Events are keyed by exact time, and put() replaces. A second op at an identical time is
		// therefore merged into a MultiOp, so the earlier op is not lost.
		EngineOp prev = d_events.get(time);

		if (prev != null)
		{
			// Adding MultiOp? Add op to it and don't re-put to d_events (no sense in creating a new one...)
			if (prev instanceof EngineOp.MultiOp)
			{
				((EngineOp.MultiOp)prev).ops.add(op);
			}
			// Previous was a plain op? Create new multiop and chuck it in.
			else
			{
				EngineOp.MultiOp multi = new EngineOp.MultiOp(prev, op);
				d_events.put(time, multi);
			}
		}
		// Nobody took this time spot yet? Then just add the item normally.
		else
			d_events.put(time, op);
	}

	public Estimate getPathEstimates()	{ return d_pathEstimates; }
	public void setPathEstimates(Estimate est)	{ d_pathEstimates = est; }


	/** Stats object helps to remember what happened on this run.
	 */
	public OccStats getOccStats()		{ return d_occStats; }

	public IProps getProps() { return d_props; }
	public void setProps(IProps props)
	{
		// Turning some props on/off?
		if (d_props.isNull() != props.isNull())
			for (Occupant occ : getOccs())
				synchronized(occ)
				{
					// Each occupant is locked while its map is replaced.
					occ.dbgProps = props.isNull() ? null : Collections.synchronizedMap(
																	new HashMap<>());
				}

		d_props = props;
	}

	public Param getParams()		{ return d_param; }
	public void setMesh(Mesh mesh)
	{
		assert mesh != null;
		d_geomMesh = mesh;
	}
	public Mesh getMesh()			{ return d_geomMesh; }
	public Vector3d getGravityAccel()		{ return d_gravityAccel; }
	public OccLocator updateOccFinder(double interTimeHint)
	{
		// Only agents not yet done are indexed.
		d_occFinder.update(this, getActiveAgents(), interTimeHint);
		return d_occFinder;
	}

	public OccLocator getOccFinder()				{ return d_occFinder; }
	public Collection<OccAgent> getActiveAgents()		{ return theUtil.filter(d_agents, a -> !a.isDone());	}
	public Collection<OccAgent> getFinishedAgents()	{ return theUtil.filter(d_agents, a -> a.isDone());	}

	/** An accelerated near occupant finder; returns occupants in same node as given occ and within given radius.
	 */
	public List<OccAgent> occsNear(OccAgent o, double radius, Predicate<OccAgent> filter)
	{
		// The locator is used once it holds data. The linear fallback below only counts agents in
		// the same node as o, and never o itself.
		if (!d_occFinder.isEmpty())
			return d_occFinder.occsNear(o, radius, filter);

		ANode ocNode = o.getOcc().curNode;
		List<OccAgent> near = new ArrayList<OccAgent>();
		Point3d pos = o.getPos();


		for (OccAgent oa : theUtil.filter(getActiveAgents(), filter))
			if (o != oa && ocNode == oa.getOcc().curNode &&
				 Inter.spheresIsect(pos, radius, oa.getPos(), oa.getCollisionRadius()))
				near.add(oa);

		return near;
	}

	/** An accelerated near occupant finder; returns occupants within given radius of the given position.
	 */
	public List<OccAgent> occsNear(Point3d pos, double radius, Predicate<OccAgent> filter)
	{
		if (!d_occFinder.isEmpty())
			return d_occFinder.occsNear(pos, radius, filter);

		List<OccAgent> near = new ArrayList<OccAgent>();

		for (OccAgent oa : theUtil.filter(getActiveAgents(), filter))
			if (Inter.spheresIsect(pos, radius, oa.getPos(), oa.getCollisionRadius()))
				near.add(oa);
		
		return near;
	}
	

	public void findOccs(ITest<AABox> test, IResult<OccAgent> result)
	{
		if (!d_occFinder.isEmpty())
		{
			d_occFinder.find(test, result);
			return;
		}

		for (OccAgent oa : getActiveAgents())
		{
			Containment c = test.test(oa.getOcc().getBoundingBox(true));
			if (c.positive)
				result.mark(oa, c);
		}
	}

	public boolean occOverlapsOthers(OccAgent o, Point3d pos, double epsilon)
	{
		if (!d_occFinder.isEmpty())
			return d_occFinder.occOverlapsOthers(o, pos, epsilon);


		AABox occBox = o.getOcc().getBoundingBox(pos, true);

		for (OccAgent oa : getActiveAgents())
			if (o != oa && occBox.intersects(oa.getOcc().getBoundingBox(true)))
				return true;

		return false;
	}

	public ElevatorControl getElevatorControl()	{ return d_elevatorSched; }

	public double getCurrentSimTime()	{ return d_simTime; }
	public void setCurrentSimTime(double time)
	{
		// Storing NaN marks the cached maximum velocity as stale, so the next getMaxInUseVel()
		// rescans the agents.
		if (d_simTime != time)
		{
			// Force recalc of max in-use velocity (which'll normally correspond to a timestep).
			d_simTime = time;
			d_maxInUseVel = Double.NaN;
		}
	}

	/** Get the maximum velocity (magnitude) of an in-use occupant. */
	private synchronized void updateMaxInUseVel()
	{
		if (!Double.isNaN(d_maxInUseVel))
			return;

		// With no active agents the result is 0.
		double maxVelSq = 0;

		for (OccAgent oa : d_agents)
		{
			if (oa.isDone())
				continue;

			double velSq = oa.getVel().lengthSquared();
			if (velSq > maxVelSq)
				maxVelSq = velSq;
		}

		// Store as concrete double.
		d_maxInUseVel = Math.sqrt(maxVelSq);
	}

	/** Get the maximum velocity (magnitude) of an in-use occupant. */
	public double getMaxInUseVel()
	{
		updateMaxInUseVel();

		return d_maxInUseVel;
	}

	/** "Trim meshes" of the navmesh by shrinking internal edges from the boundary for the distinct agent radii
	 * 	(radii closer than minSpacingSteering to the previous one kept are skipped).
	 */
	public void trimMeshes(double minSpacingSteering)
	{
		// Without this return, radii.get(0) would fail on an empty list.
		if (d_agents.isEmpty())
			return;

		List<Double>	radii = new ArrayList<Double>();
		for (OccAgent oa : d_agents)
			radii.add(oa.getRadius());

		// Bigger radii at beginning of list; prev = closerToBdry
		Collections.sort(radii);
		Collections.reverse(radii);
		// Only bother with radii that are at least minSpacing different than the last.
		List<Double> rndedRadii = new ArrayList<Double>();
		double closerToBdry = radii.get(0);
		rndedRadii.add(closerToBdry);

		// The first radius is revisited here, but its difference is 0, so it is not added twice.
		// Equal radii collapse to one.
		for (double r : radii)
			if (closerToBdry - r > minSpacingSteering)
			{
				rndedRadii.add(r);
				closerToBdry = r;
			}

		System.out.println("Trimming meshes using " + rndedRadii.size() + " radii...");
		System.out.println(Arrays.toString(rndedRadii.toArray()));
		getMesh().shrinkInternalEdgesFromBoundary(rndedRadii);
		System.out.println("Done trimming meshes");
	}


	/**
	 * Checks that every door node is in both door lists and every stair node is registered. Under
	 * -ea the assert trips; otherwise false is returned.
	 */
	public boolean isValid()
	{
		for (ANode n : d_nodes)
		{
			if (n.isDoor() && !d_doorNodes.contains(n))
			{
				assert false;
				return false;
			}
			if (n.isDoor() && !d_doors.contains(n.doorQueue))
			{
				assert false;
				return false;
			}
			if (n.stairData != null && !d_stairNodes.contains(n))
			{
				assert false;
				return false;
			}
		}
		return true;
	}

	/** Return a map of animated nodes by animation id. */
	protected Map<Integer, ANode> getAnimNodes()
	{
		// The map is built on the first call from the nodes present at that time. Nodes added
		// later are not picked up. A negative id means not animated, and of two nodes with one id
		// the later wins.
		if (d_animatedNodesCache == null)
		{
			d_animatedNodesCache = new HashMap<Integer, ANode>();
			for (ANode node: d_nodes)
				if (node.getAnimationId() >= 0)
					d_animatedNodesCache.put(node.getAnimationId(), node);
		}

		return d_animatedNodesCache;
	}

	public ANode getAnimatedNode(int animId)
	{
		return getAnimNodes().get(animId);
	}

	public void addNode(ANode node)		{ d_nodes.add(node); }
	public void registerDoor(ANode node)
	{
		// Precondition: the node must already have been added with addNode.
		assert d_nodes.contains(node);
		assert node.isDoor();
		d_doors.add(node.doorQueue);
		d_doorNodes.add(node);
	}
	public void registerStair(ANode node)
	{
		assert d_nodes.contains(node);
		assert node.stairData != null;
		d_stairNodes.add(node);
	}


	public List<ANode> getNodes()		{ return d_nodes; }
	public List<ANode> getDoorNodes()	{ return d_doorNodes; }
	public List<ANode> getStairNodes()	{ return d_stairNodes; }
	public void addOcc(Occupant oc)	{ d_occs.add(oc); }

	/**
	 * Agents must exist before elevator control is initialized.
	 */
	public void init()
	{
		createAgents();
		createCamAgents();
		updateNodeArea(d_param.density_max);
		d_elevatorSched.init(this);

		// If we're not reactive steering (i.e. we're "shortest path" steering) then all doors
		//	are queuing (we'll not rely on reactive feelers to sense anyone stacking up in front...)
		if (!d_param.reactive_steering)
			d_queuingDoors.addAll(d_doorNodes);
		else
			for (ANode node : d_doorNodes)
				if (node.doorQueue.isQueueable(this, DoorDir.POSITIVE) ||
					 node.doorQueue.isQueueable(this, DoorDir.NEGATIVE))
					d_queuingDoors.add(node);
	}

	// Update the node area from its mesh.
	private void updateNodeArea(double density)
	{
		for (ANode node : getNodes())
		{
			double area = getArea(node.getMesh());
			// Trimming boundary layer off navmesh when no reactive steering.
			if (!d_param.reactive_steering && node.stairData != null)
				area -= getBoundaryLayerArea(node.getMesh(), d_param.boundary_layer);
			node.setArea(area);
			// If not using reactive steering set the maximum density for a node.
			if (!d_param.reactive_steering)
				node.setMaxOccDensity(density);
		}
	}

	private double getArea(List<Tri> mesh)
	{
		double area = 0;
		for (Tri t : mesh)
			area += t.getArea();
		return area;
	}

	private double getBoundaryLayerArea(List<Tri> mesh, double layerWidth)
	{
		double length = 0;
		for (Tri t : mesh)
			for (WingedEdgeUse eu : t.eu)
				if (eu.wedge.isBoundary())
					length += eu.wedge.base.n1.p.distance(eu.wedge.base.n2.p);
		return layerWidth * length;
	}

	public void addMetaData(Object obj)			{ d_meta.add(obj); }
	public List<Object> getMetaData()			{ return d_meta; }

	public boolean hasQueueingDoors()			{ return !d_queuingDoors.isEmpty(); }
	public Set<ANode> getQueuingDoors()			{ return d_queuingDoors; }
	public boolean isQueueingDoor(ANode node)	{ return d_queuingDoors.contains(node); }

	protected void createAgents()
	{
		for (Occupant occ : d_occs)
			createAgent(occ);
	}

	/** Create an agent to support steering. */
	public OccAgent createAgent(Occupant occ)
	{
		if (!getProps().isNull())
			occ.dbgProps = Collections.synchronizedMap(new HashMap<>());

		OccAgent agent = new OccAgent(d_param, occ);
		d_agents.add(agent);
		d_allAgentsEver.add(agent);
		return agent;
	}

	public List<OccAgent> getAgents()			{ return d_agents; }
	public List<OccAgent> getAllAgentsEver()	{ return d_allAgentsEver; }

	public void pruneFinishedAgents()
	{
		// Going backwards keeps the remaining indices valid after each removal. Pruned agents stay
		// in d_allAgentsEver.
		for (int oaix = d_agents.size() - 1; oaix >= 0; oaix--)
			if (d_agents.get(oaix).isDone())
				d_agents.remove(oaix);
	}

	public void invalidateAgents(Collection<OccAgent> agents)
	{
		// Unlike pruning, this also removes the agents from d_allAgentsEver.
		d_agents.removeAll(agents);
		d_allAgentsEver.removeAll(agents);
	}





	public OccAgent addControlledAgent(String groupName, String agentName, Point3d startLoc, double radius,
		double maxVel, Vector3d orient)
	{
		// Get triangle for start location.
		Tri startTri = getMesh().getTri(startLoc);
		// A start point off the mesh is rejected before any occupant is created.
		if (startTri == null)
			throw new IllegalArgumentException(String.format(
				"The point (%.2f, %.2f, %.2f) does not lie on the simulation mesh.",
				startLoc.x, startLoc.y, startLoc.z));

		// The id equals the index the occupant will take in d_occs, because addOcc appends it
		// below.
		int id = d_occs.size();

		// Create occ with a single goal and the ability to walk on moving terrain.
		List goals = new ArrayList();
		goals.add(ControlledOccGoal.INSTANCE);
		Occupant occ = new Occupant(id, groupName, agentName, goals, startTri, startLoc);

		occ.radius = radius;
		occ.maxVel = (float)maxVel;
		occ.accelFactor = 2;
		occ.obeyOnewayDoors = false;
		occ.canUseStairs = true;

		occ.walkOnMovingTerrain = true;

		occ.orient = orient;

		// Add and create agent.
		addOcc(occ);
		OccAgent agent = createAgent(occ);
		// The agent is registered by createAgent before it is initialized.
		agent.init(this, getParams());

		return agent;
	}


	public List<Occupant> getOccs()			{ return d_occs; }
	public List<Blockage> getBlockages()	{ return d_blockages; }
	public Set<String> getBlockageNames()	{ return getBlockageMap().keySet(); }
	public List<Blockage> getBlockages(String name) {
		List<Blockage> blockages = getBlockageMap().get(name);
		// An unknown name gives an empty immutable list, never null.
		return blockages != null ? blockages : (List<Blockage>) Collections.EMPTY_LIST;
	}
	
	protected Map<String, List<Blockage>> getBlockageMap()
	{
		if (d_blockageNameCache == null)
		{
			// The LinkedHashMap keeps names in order of first appearance in d_blockages.
			d_blockageNameCache = new LinkedHashMap<String, List<Blockage>>();

			for (Blockage b : d_blockages)
			{
				List<Blockage> list = d_blockageNameCache.get(b.getName());
				if (list == null)
				{
					list = new ArrayList<Blockage>();
					d_blockageNameCache.put(b.getName(), list);
				}

				list.add(b);
			}
		}

		return d_blockageNameCache;
	}

	public void addBlockage(Blockage blockage) {
		d_blockages.add(blockage);

		// TODO: keep cache up to date in due course
		d_blockageNameCache = null;
	}


	public List<Camera> getCameras()		{ return d_cameras; }
	public void addCamera(Camera cam)	{ d_cameras.add(cam); }


	protected void createCamAgents()
	{
		for (Camera cam : d_cameras)
			createCamAgent(cam);
	}

	/** Create an agent for the given camera. */
	public CameraAgent createCamAgent(Camera cam)
	{
		CameraAgent agent = new CameraAgent(cam);
		d_camAgents.add(agent);
		return agent;
	}

	public List<CameraAgent> getCameraAgents() { return d_camAgents; }


	/**
	 * Returns the lowest id never registered; for example, with ids 0, 1 and 3 set, the next id is
	 * 2. Removal does not clear the bit, so ids are not reused.
	 */
	public int getNextAppearanceModId() { return d_appModIds.nextClearBit(0); }

	public void addAppearanceMod(AppearanceMod mod)
	{
		d_appearanceMods.add(mod);
		d_appModIds.set(mod.id);
	}

	public void removeAppearanceMod(AppearanceMod mod)	{ d_appearanceMods.remove(mod); }

	public List<AppearanceMod> getAppearanceMods()	{ return d_appearanceMods; }


	/**
	 * Same rule as for appearance mods: removal does not free the id.
	 */
	public int getNextObscurationId() { return d_obscurationIds.nextClearBit(0); }

	public void addObscuration(Obscuration obscuration)
	{
		d_obscurations.add(obscuration);
		d_obscurationIds.set(obscuration.id);
		// The cache is only patched if it has already been built. Otherwise getObscuration()
		// builds it from the list.
		if (d_obscurationIdCache != null)
			d_obscurationIdCache.put(obscuration.id, obscuration);
	}

	public void removeObscuration(Obscuration obscuration)
	{
		d_obscurations.remove(obscuration);
		if (d_obscurationIdCache != null)
			d_obscurationIdCache.remove(obscuration.id);
	}

	public List<Obscuration> getObscurations()	{ return d_obscurations; }
	public Obscuration getObscuration(int id)
	{
		if (d_obscurationIdCache == null)
		{
			d_obscurationIdCache = new HashMap<Integer, Obscuration>();
			for (Obscuration obscuration : d_obscurations)
				d_obscurationIdCache.put(obscuration.id, obscuration);
		}

		return d_obscurationIdCache.get(id);
	}

	/** Recalculate node occupancy counts. */
	public void updateNodeCounts()
	{
		for (ANode node : d_nodes)
			node.updateOccupantCounts();
	}

// TODO: Cache this lookup table.
	private ANode findNode(String name)
	{
		for (ANode node : getNodes())
			if (node.name.equals(name))
				return node;
		return null;
	}
	/** Process doors' queues for the given time. */
	public void updateDoors(double forTime)
	{
		// Passes repeat until every door's updateQueue reports it is finished. The loop ends only
		// when each door eventually returns true.
		if (d_queuingDoors.isEmpty())
			return;


		// Get list of all queuing doors.
		List<ANode> stillQueuingDoors = new ArrayList<ANode>(d_queuingDoors);

		// Repeated passes through the list until no door reports remaining queueing agents.
		while (!stillQueuingDoors.isEmpty())
		{
			// Shuffle on every pass.
			Collections.shuffle(stillQueuingDoors, Q_SHUFFLER);

			// List of doors that have remaining agents (signalling that we need a different pass).
			List<ANode> remainingQueue = new ArrayList<ANode>();
			// Update flow-based agents from all doors with queueing agents.
			for (ANode doorNode : stillQueuingDoors)
				// Doors with remaining queueing agents need to be queued next iteration.
				if (!doorNode.doorQueue.updateQueue(this, forTime))
					remainingQueue.add(doorNode);

			stillQueuingDoors = remainingQueue;
		}	// While queueing doors.

	}	// updateDoors().


	/** Is the agent a cycle breaker? (Such agents cannot participate in cycle chains.)
	 * @return true if agent is a cycle breaker.
	 */
	public boolean isCycleBreaker(OccAgent a)		{ return d_cycleBreakers.contains(a); }
	/** Flag that the agent as a cycle breaker. */
	public void addCycleBreaker(OccAgent a)		{ d_cycleBreakers.add(a); }
	/** Remove all cycle breakers in preparation for a new assessment. */
	public void clearCycleBreakers()					{ d_cycleBreakers.clear(); }
}	// class KB
