package inferno.data2;

import inferno.geom.EmptyDensityField;
import inferno.geom.IDensityField;
import inferno.geom.VorDensityField;
import inferno.sim.DoorQueue;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.Param;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.IdentityHashSet;

/**
 * Named region of the model with its mesh triangles, adjacency, optional door queue or stair data,
 * and per-run occupancy statistics.
 */
public class ANode implements Serializable, IAnimSrc
{
	static final long serialVersionUID = 1L;

	public final String name;

	public StairData stairData = null;


	// these are only valid while running simulation to track occupant usage
	private double d_tForFirstPersonEntering;
	private double d_tForLastPersonEntering;
	private double d_tForLastPersonExiting;

	private double d_area;
	private int d_numOccupants;
	private int d_peakOccupants;
	private int d_maxOccupants;
	private int d_numExitedVia; // number of occs exited the pathway via this point

	private int d_tsEntered;
	private int d_enteringCount;
	private ITimeEstimate d_closedFor;
	private DoorDir d_doorDir;

	// transient fields are written and read separately by writeSelfRefData/readSelfRefData
	public transient DoorQueue doorQueue = null;

	private transient List<Tri> d_mesh;
	private transient List<ANode> d_adjNodes;
	private transient List<WingedEdge> d_doorEdges;
	private transient Set<Occupant> d_totalUsage;
	private transient Set<OccAgent> d_currentUsage;
	private transient IDensityField d_densityField;
	private transient AABox d_geometryBounds; // lazily calculated from the mesh

	private int d_animationId;
	private Vector3d d_animOffset;
	private Quat4d d_animRot;

	private ElevatorLevel d_elevatorLevel;

	private Double d_occRadMod;

	public ANode(String name)
	{
		this.name = name;

		// MAX_VALUE marks "nobody entered yet", and the getters report it as 0.
		d_tForFirstPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonEntering = Double.MAX_VALUE;
		d_tForLastPersonExiting = 0;

		// Area stays NaN until setArea(), so setMaxOccDensity() must be called after it.
		d_area = Double.NaN;
		d_numOccupants = 0;
		// MAX_VALUE means no occupant limit; hasOccLimit() tests for it.
		d_maxOccupants = Integer.MAX_VALUE;
		d_numExitedVia = 0;

		d_tsEntered = 0;
		d_enteringCount = 0;
		d_closedFor = null;
		d_doorDir = null;

		d_mesh = new Vector<Tri>();
		d_adjNodes = new ArrayList<ANode>();
		d_doorEdges = new ArrayList<WingedEdge>();
		d_totalUsage = new IdentityHashSet();
		d_currentUsage = new IdentityHashSet();
		d_densityField = EmptyDensityField.INSTANCE;

		d_animationId = -1;

		d_animOffset = new Vector3d(0, 0, 0);
		d_animRot = new Quat4d();

		d_occRadMod = null;
	}

	public void writeSelfRefData(ObjectOutputStream out) throws IOException
	{
		// Write order must match the read order in readSelfRefData exactly.
		out.writeObject(doorQueue);
		out.writeObject(d_mesh);
		out.writeObject(d_adjNodes);
		out.writeObject(d_doorEdges);
		out.writeObject(d_totalUsage);
		out.writeObject(d_densityField);
		out.writeObject(d_currentUsage);
	}

	public void readSelfRefData(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		doorQueue = (DoorQueue)in.readObject();
		d_mesh = (List<Tri>)in.readObject();
		d_adjNodes = (List<ANode>)in.readObject();
		d_doorEdges = (List<WingedEdge>)in.readObject();
		d_totalUsage = (Set<Occupant>)in.readObject();
		d_densityField = (IDensityField)in.readObject();
		d_currentUsage = (Set<OccAgent>)in.readObject();
	}

	public void setRadiusModifier(Double modif)
	{
		d_occRadMod = modif;
	}

	public void setElevatorLevel(ElevatorLevel lvl)
	{
		d_elevatorLevel = lvl;
	}

	public ElevatorLevel getElevatorLevel()
	{
		return d_elevatorLevel;
	}

	/**
	 * Computed once and cached; triangles added after the first call are not reflected, so the
	 * mesh must be complete first.
	 */
	public synchronized AABox getGeometryBounds()
	{
		if(d_geometryBounds == null)
		{
			AABox b = new AABox();

			for(Tri t : d_mesh)
			{
				for(Vertex pv : t.v)
					b.add(pv.p);
			}

			d_geometryBounds = b;
		}

		return d_geometryBounds;
	}

	public void setDoorDir(DoorDir doordir)
	{
		d_doorDir = doordir;
	}

	public DoorDir getOnewayDir()
	{
		return d_doorDir;
	}

	public void setClosed(ITimeEstimate closedFor)
	{
		d_closedFor = closedFor;
	}

	public boolean isClosed()
	{
		return d_closedFor != null;
	}

	public double getNextOpenTime(KB kb)
	{
		// Only valid when isClosed() is true; otherwise d_closedFor is null.
		return d_closedFor.getTime(kb);
	}

	public ITimeEstimate getNextOpenTimeEst()
	{
		return d_closedFor;
	}

	public void setDoorsClosed(ITimeEstimate closedFor)
	{
		for(WingedEdge d : getDoorEdges())
		{
			// Closes the nodes on this node's door edges, not this node itself.
			ANode nb = d.data.node;
			nb.setClosed(closedFor);
		}
	}

	public void updateDensityField(KB kb)
	{
		// Doors keep the empty density field.
		if(isDoor())
			return;

		// Works on a new box so the cached bounds are left unchanged.
		AABox b = new AABox(getGeometryBounds());

		// An empty mesh or a box that is flat in x or y gives no usable field, so the previous
		// field is kept.
		if(!b.isValid() || b.getWidth() == 0 || b.getDepth() == 0)
			return;

		// A 10% margin keeps occupants near the edges inside the field's box.
		b = b.scale(1.1);

		VorDensityField.Builder bld = new VorDensityField.Builder(b);

		for(OccAgent oa : kb.getActiveAgents())
		{
			if(oa.getOcc().curNode != this)
				continue;

			Point3d loc = oa.getOcc().loc;
			// Only x and y are used, with a weight of 1 per occupant.
			bld.add(new Point2d(loc.x, loc.y), 1);
		}

		VorDensityField vor = bld.build();

		if(vor != null)
			d_densityField = vor;
		else
			System.err.printf("Could not build density field for node %s at time %g%n", name, kb.getCurrentSimTime());
	}

	public IDensityField getDensityField()
	{
		return d_densityField;
	}

	public void createStairData(KB kb, double rise, double tread)
	{
		stairData = new StairData(rise, tread);
		kb.registerStair(this);
	}

	public void createDoorQueueData(KB kb, Param params, ANode r1, ANode r2, IDoorFlowrate flowrate, double avgDoorSpacing)
	{
		doorQueue = new DoorQueue(params, this, r1, r2, flowrate, avgDoorSpacing);

		if(r1 != null)
		{
			r1.addAdjacentNode(this);
			addAdjacentNode(r1);
		}

		if(r2 != null)
		{
			r2.addAdjacentNode(this);
			addAdjacentNode(r2);
		}

		kb.registerDoor(this);
	}

	private void addAdjacentNode(ANode adj)
	{
		// Self links and duplicates are ignored.
		if(adj != null && adj != this && !d_adjNodes.contains(adj))
			d_adjNodes.add(adj);
	}

	public Collection<ANode> getAdjacentNodes()
	{
		return Collections.unmodifiableCollection(d_adjNodes);
	}

	public boolean isAdjacent(ANode a)
	{
		return d_adjNodes.contains(a);
	}

	public void addDoorEdge(WingedEdge e)
	{
		if(e != null)
		{
			if(!d_doorEdges.contains(e))
				d_doorEdges.add(e);
		}
	}

	public List<WingedEdge> getDoorEdges()
	{
		return d_doorEdges;
	}

	public void setAnimationId(int aid)
	{
		d_animationId = aid;
	}

	public int getAnimationId()
	{
		return d_animationId;
	}

	public void setAnimationXform(Vector3d offset, Quat4d rot)
	{
		d_animOffset = offset;
		d_animRot = rot;
	}

	public Vector3d getAnimOffset()
	{
		return d_animOffset;
	}

	public Quat4d getAnimRot()
	{
		return d_animRot;
	}

	public Matrix4d getAnimXform()
	{
		Matrix4d x = new Matrix4d();
		x.setIdentity();
		x.setTranslation(d_animOffset);

		Matrix4d r = new Matrix4d();
		r.setIdentity();
		r.setRotation(d_animRot);

		x.mul(r);

		return x;
	}

	public double getArea()
	{
		return d_area;
	}

	public void setArea(double area)
	{
		d_area = area;
	}

	public void setMaxOccDensity(double maxOccDensity)
	{
		// Infinite density means no limit. Otherwise at least 1 is allowed, so a small node can
		// always take someone.
		if(Double.isInfinite(maxOccDensity))
			setMaxOccupants(Integer.MAX_VALUE);
		else
			setMaxOccupants(Math.max(1, KnownFuncs.maxPersons(d_area, maxOccDensity)));
	}

	public void setMaxOccupants(int numOccupants)
	{
		assert 0 <= numOccupants;
		d_maxOccupants = numOccupants;
	}

	public boolean hasOccLimit()
	{
		return d_maxOccupants < Integer.MAX_VALUE;
	}

	/**
	 * @return Max number of occs allowed in node.  Returns Integer.MAX_VALUE if no limit exists.
	 */
	public int getMaxOccupants()
	{
		return d_maxOccupants;
	}

	public boolean hasRoomForOneMore(KB kb)
	{
		if(!hasOccLimit())
			return true;

		// Counts both current occupants and those reserved to enter this step.
		int curOccs = getNumOccupants() + d_enteringCount;
		int maxOccs = getMaxOccupants();
		int freeSpace = maxOccs - curOccs;

		return freeSpace > 0;
	}

	public void updateOccupantCounts()
	{
		// d_tsEntered holds the net entries and exits since the last update; it is applied once
		// and reservations are reset.
		d_numOccupants += d_tsEntered;
		d_tsEntered = 0;
		d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
		d_enteringCount = 0;
	}

	public void willEnter(Occupant occ)
	{
		d_enteringCount++;
	}

	public void willExit(Occupant occ)
	{
		// Releases a reservation made by willEnter.
		d_enteringCount--;
	}

	public int getNumOccupants()
	{
		return d_numOccupants;
	}

	public int getPeakNumberOfOccupants()
	{
		return d_peakOccupants;
	}

	public Set<Occupant> getTotalUsageSet()
	{
		return d_totalUsage;
	}

	public int getTotalUsage()
	{
		return d_totalUsage.size();
	}

	public double getTimeFirstPersonEntered()
	{
		return d_tForFirstPersonEntering == Double.MAX_VALUE ? 0 : d_tForFirstPersonEntering;
	}

	public double getTimeLastPersonEntered()
	{
		return d_tForLastPersonEntering == Double.MAX_VALUE ? 0 : d_tForLastPersonEntering;
	}

	public double getTimeLastPersonExited()
	{
		return d_tForLastPersonExiting;
	}

	public synchronized void enter(OccAgent oa, double simTime)
	{
		// Occupancy counts change only at the next updateOccupantCounts(), not right away.
		d_tsEntered++;
		d_currentUsage.add(oa);

		if(simTime < d_tForFirstPersonEntering)
			d_tForFirstPersonEntering = simTime;

		d_tForLastPersonEntering = simTime;

		if(d_occRadMod != null)
			oa.getOcc().nodeSqueezeFactor = d_occRadMod.floatValue();
	}

	public synchronized void passThrough(OccAgent oa, double simTime)
	{
		// Net occupancy is unchanged, but the occupant is added to total usage and the entry and
		// exit times are updated.
		enter(oa, simTime);
		exit(oa, simTime);
	}

	public int getExitedVia()
	{
		return d_numExitedVia;
	}

	public synchronized void incrementExitCount()
	{
		d_numExitedVia++;
	}

	public synchronized void exit(OccAgent oa, double simTime)
	{
		d_tsEntered--;
		d_totalUsage.add(oa.getOcc());
		d_currentUsage.remove(oa);

		// Keeps the latest exit time even if calls arrive out of order.
		if(simTime > d_tForLastPersonExiting)
			d_tForLastPersonExiting = simTime;

		if(d_occRadMod != null)
			oa.getOcc().nodeSqueezeFactor = 1;

		if(doorQueue != null && doorQueue.isExitDoor())
			incrementExitCount();
	}

	public void addMeshElem(Tri meshElem)
	{
		assert !d_mesh.contains(meshElem);
		d_mesh.add(meshElem);
	}

	public List<Tri> getMesh()
	{
		return Collections.unmodifiableList(d_mesh);
	}

	@Override public String toString()
	{
		return name;
	}

	public boolean isDoor()
	{
		return doorQueue != null;
	}

	public boolean isInternalDoor()
	{
		// Both sides null also counts as internal, and as an exit door too.
		return doorQueue != null && doorQueue.getR1() == doorQueue.getR2();
	}

	public boolean isExitDoor()
	{
		return doorQueue != null && (doorQueue.getR1() == null || doorQueue.getR2() == null);
	}

	public Set<OccAgent> getCurrentUsage()
	{
		return d_currentUsage;
	}
}
