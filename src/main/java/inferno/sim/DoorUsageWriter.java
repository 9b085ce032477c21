/*
 * Writes a comma-separated door usage table. The constructor fixes the columns from the knowledge
 * base's door nodes, writeHeader prints one header row, and each writeFrame call prints one row
 * aligned under it. Each door with a queue and door edges gets one or three UsageSnapshot columns.
 * Each snapshot remembers its last count, so a frame reports the people who passed since the
 * previous frame. Both row methods walk the same sorted lists with the same once-per-node and
 * queueing-door checks, which keeps their columns in step, so the header should be written before
 * the first frame.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class DoorUsageWriter implements Serializable {
	static final long serialVersionUID = 1;

	/**
	 * Every printed field is padded to at least this many characters.
	 */
	private static final int MIN_FLD_LEN = 6;

	/**
	 * Column header texts; the four axis entries also supply the direction labels that getLabel
	 * appends to two-way door names.
	 */
	public enum Header implements Supplier<WriterIntl.ColHeader>{
		TIME(WriterIntl.intl("time(s)")),
		REMAINING_TOTAL(WriterIntl.intl("Remaining (Total)")),
		EXITED_TOTAL(WriterIntl.intl("Exited (Total)")),
		WIDTH(WriterIntl.intl("width(m)")),
		TOTAL_BOUNDARY(WriterIntl.intl("total boundary(m)")),
		Q(WriterIntl.intl("(Q)")),
		XN(WriterIntl.intl("[-X]")),	XP(WriterIntl.intl("[+X]")),
		YN(WriterIntl.intl("[-Y]")), 	YP(WriterIntl.intl("[+Y]"));

		public final WriterIntl.ColHeader val;

		private Header(WriterIntl.ColHeader val) {
			this.val = val;
		}

		@Override
		public String toString() {
			return val.toString();
		}

		@Override
		public WriterIntl.ColHeader get() {
			return val;
		}
	}

	private final List<UsageSnapshot> d_sortedSnapshots;

	private final List<ANode> d_sortedNodes;
	private int d_initialOccupants;
	private double d_tPrevFrame;
	private KB d_kb;

	/** Constructor, where door nodes and their usage snapshots are sorted by name */
	public DoorUsageWriter(KB kb) {
		d_kb = kb;

		// Sorting a copy leaves the knowledge base's own list order untouched.
		List<ANode> sortedNodes = new ArrayList<>(kb.getDoorNodes());
		Collections.sort(sortedNodes, new Comparator<ANode>() {
			@Override
			public int compare(ANode a, ANode b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});

		d_sortedNodes = sortedNodes;


		// Capacity assumes two snapshots per door; exit doors add one and two-way doors add three,
		// and trimToSize then drops any spare slots.
		ArrayList<UsageSnapshot> sortedSnapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
		for (ANode n : kb.getDoorNodes()) {
			getSnapshots(n, sortedSnapshots);
		}

		sortedSnapshots.trimToSize();


		// A door's plain name sorts before its labelled names because it is a prefix: "D" comes
		// before "D +X", so D's width columns follow its combined column.
		Collections.sort(sortedSnapshots, new Comparator<UsageSnapshot>() {
			@Override
			public int compare(UsageSnapshot a, UsageSnapshot b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});

		d_sortedSnapshots = sortedSnapshots;

		// Agent count at construction is the baseline for the Remaining column.
		d_initialOccupants = kb.getAgents().size();

		d_tPrevFrame = Double.NaN;
	}

	public void writeHeader(final PrintStream ps) {
		Consumer<Object> header = o -> {
			// Quoting adds two characters, which is why writeFrame pads each value to the name
			// length plus 2.
			String fld = "\"" + o.toString() + "\"";

			int fldLen = Math.max(MIN_FLD_LEN, fld.length());
			ps.printf(Locale.ENGLISH, "%"+ fldLen + "s, ", fld);
		};

		header.accept(Header.TIME);
		header.accept(Header.REMAINING_TOTAL);
		header.accept(Header.EXITED_TOTAL);

		// Keeps track when we encounter different directions of the same door
		Set<ANode> foundNodesWithBothDirs = new HashSet<>();
		for (UsageSnapshot u : d_sortedSnapshots) {
			String name = u.name;
			header.accept(name);

			// Width and boundary columns appear once per node, after whichever of its snapshots
			// sorts first.
			if (foundNodesWithBothDirs.contains(u.node) == false) {
				header.accept(String.format("%s %s", name, Header.WIDTH));
				header.accept(String.format("%s %s", name, Header.TOTAL_BOUNDARY));
				foundNodesWithBothDirs.add(u.node);
			}
		}

		// Queue columns list only queueing doors, in node-name order; writeFrame repeats the same
		// test.
		if (d_kb.hasQueueingDoors()) {
			for (ANode doorNode : d_sortedNodes) {
				if (d_kb.isQueueingDoor(doorNode)) {
					header.accept(doorNode.name.concat(" " + Header.Q.val.fileStr));
				}
			}
		}

		ps.println();
		ps.flush();
	}

	/**
	 * Call this when t seconds have passed
	 */
	public void writeFrame(PrintStream ps, double tSeconds) {
		int numExited = 0;
		for (ANode n : d_sortedNodes) {
			// Exited total is the sum of getExitedVia over every door node.
			numExited += n.getExitedVia();
		}

		ps.printf(Locale.ENGLISH, "%9.4f, ", tSeconds);
		// For example, 100 initial agents with 30 exited prints 70.
		ps.printf(Locale.ENGLISH, "%19d, ", d_initialOccupants - numExited);
		ps.printf(Locale.ENGLISH, "%16d, ", numExited);

		// Keeps track when we encounter different directions of the same door
		Set<ANode> foundNodesWithBothDirs = new HashSet<>();
		for (UsageSnapshot u : d_sortedSnapshots) {
			String name = u.name;
			// Returns the passes since the previous frame, not the running total.
			int usage = u.updateUsage();

			int fldLen = Math.max(MIN_FLD_LEN, name.length() + 2);
			ps.printf(Locale.ENGLISH, "%"+ fldLen + "d, ", usage);
			if (foundNodesWithBothDirs.contains(u.node) == false) {
				double width = 0.0;

				for (WingedEdge e : u.node.getDoorEdges()) {
					width += e.base.n1.p.distance(e.base.n2.p);
				}
				// Boundary is the summed door-edge length minus the effective width, e.g. 2.0 m of
				// edges and 1.6 m effective width gives 0.400.
				double totalBoundary = width - u.node.doorQueue.getEffWidth();
				// Width matches the quoted header "name width(m)" so the value lines up under it.
				fldLen = Math.max(MIN_FLD_LEN, name.length() + 2 + " width(m)".length());
				ps.printf(Locale.ENGLISH, "%"+ fldLen + ".3f, ", width);
				fldLen = Math.max(MIN_FLD_LEN, name.length() + 2 + " total boundary(m)".length());
				ps.printf(Locale.ENGLISH, "%"+ fldLen + ".3f, ", totalBoundary);
				foundNodesWithBothDirs.add(u.node);
			}
		}

		if (d_kb.hasQueueingDoors()) {
			for (ANode doorNode : d_sortedNodes) {
				if (d_kb.isQueueingDoor(doorNode)) {
					// The door node's occupant count is reported as its queue length.
					int queueSize = doorNode.getNumOccupants();
					int fldLen = Math.max(MIN_FLD_LEN, doorNode.name.concat(" " + Header.Q.val.fileStr).length() + 2);
					ps.printf(Locale.ENGLISH, "%"+ fldLen + "d, ", queueSize);
				}
			}
		}

		ps.println();
		ps.flush();

		d_tPrevFrame = tSeconds;
	}

	private static void getSnapshots(ANode door, List<UsageSnapshot> rv) {
		DoorQueue dq = door.doorQueue;

		List<WingedEdge> doorEdges = door.getDoorEdges();

		// Doors without a queue or without door edges get no columns at all.
		if (dq == null || doorEdges.isEmpty()) {
			return;
		}

		Vector3d doorSegment;

		final WingedEdge e0 = doorEdges.get(0);

		// An exit door has a single column, named after the door, for the direction its first edge
		// gives.
		if (e0.isExit()) {
			DoorDir dir = e0.getDir((Tri) null);
			rv.add(new UsageSnapshot(door, door.name, dir));
			return;
		}

		assert (dq.getR1() != null && dq.getR2() != null);

		doorSegment = Util3D.vector(e0.base.n1.p, e0.base.n2.p);
		// This vector is perpendicular to the door segment in the XY plane; its two opposite
		// directions supply the two side labels.
		Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, doorSegment);

		String normalName = getLabel(normal);

		normal.negate();
		String oppositeNormalName = getLabel(normal);

		// When the positive direction leads into t2, the two labels trade places, so each label
		// stays tied to its side.
		Tri newTri = e0.getDestTri(DoorDir.POSITIVE);
		if (newTri == e0.t2) {
			// swap a and b
			String tmp = normalName;
			normalName = oppositeNormalName;
			oppositeNormalName = tmp;
		}

		// Define the directions by label
		String dirPName = String.format("%s %s", door.name, normalName);
		String dirNName = String.format("%s %s", door.name, oppositeNormalName);
		String nodeName = door.name;

		// In case of two-way door...
		rv.add(new UsageSnapshot(door, dirPName, DoorDir.POSITIVE));
		rv.add(new UsageSnapshot(door, dirNName, DoorDir.NEGATIVE));
		// Combined column with a null direction; updateUsage sums both directions for it.
		rv.add(new UsageSnapshot(door, nodeName, null));
	}

	/**
	 * Gets the axis label for the given direction
	 *
	 * Roughly:
	 * XN  -x
	 * XP  +x
	 * YN  -y
	 * YP  +y
	 *
	 * @param dir
	 * @return
	 */
	private static String getLabel(Vector3d dir) {
		Vector2d dirXY = new Vector2d(dir.x, dir.y);

		dirXY.normalize();

		// x is tested first, so a diagonal such as (0.707, 0.707) gives XP, while (0.3, -0.95)
		// falls through to YN.
		if (dirXY.x >= 0.5) { // right
			return Header.XP.val.fileStr;
		}
		else if (dirXY.x < -0.5) {

			return Header.XN.val.fileStr;
		}
		else if (dirXY.y >= 0.5) { //top

			return Header.YP.val.fileStr;
		}
		else {
			return Header.YN.val.fileStr;
		}
	}

	/**
	 * Encapsulates a usage count for a direction of a door (both directions if dir is null)
	 */
	private static class UsageSnapshot implements Serializable {
		static final long serialVersionUID = 1;

		public final ANode node;
		public final DoorDir dir;
		public final String name;
		private int d_count;

		public UsageSnapshot(ANode node, String name, DoorDir dir) {
			d_count = 0;
			this.node = node;
			this.name = name;
			this.dir = dir;
		}

		public int updateUsage() {
			int count;
			if (dir == null) {
				count =
						node.doorQueue.getUsage(DoorDir.POSITIVE).get() +
						node.doorQueue.getUsage(DoorDir.NEGATIVE).get();
			}
			else {
				count = node.doorQueue.getUsage(dir).get();
			}

			// For example, a total of 8 now and 5 at the previous call returns 3 and stores 8.
			int diff = count - d_count;
			d_count = count;
			return diff;
		}
	}
}
