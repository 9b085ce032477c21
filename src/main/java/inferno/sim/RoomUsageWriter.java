package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import thunderheadeng.util.IdentityHashSet;

/**
 * Writes out usage data for rooms as .csv style output.
 */
public class RoomUsageWriter implements Serializable {
	static final long serialVersionUID = 1;
	/**
	 * Minimum column width in characters, so short names still give readable columns.
	 */
	private static final int MIN_FLD_LEN = 6;

	
	private interface IUsageElement {
		public String getName();
		public int getNumOccupants();
		public int getExitedVia();
	}
	private static class NodeUsage implements IUsageElement, Serializable {
		static final long serialVersionUID = 1;
		public final ANode node;
		public NodeUsage(ANode node) {this.node = node;};
		@Override public String getName() {return node.name;}
		@Override public int getNumOccupants() {return node.getNumOccupants();}
		@Override public int getExitedVia() {return node.getExitedVia();}
	};
	
	/**
	 * One column per elevator: occupants are summed over every pickup room, while exits come from
	 * the discharge node only.
	 */
	private static class CompositeNodeUsage implements IUsageElement, Serializable {
		static final long serialVersionUID = 1;
		public ANode primary;
		public List<ANode> nodes;
		
		public CompositeNodeUsage(ANode primary, Collection<ANode> nodes) {
			this.primary = primary;
			this.nodes = new ArrayList<>(nodes);
		}
		/**
		 * The column is named after the first pickup room, so the elevator needs at least one
		 * level or get(0) throws.
		 */
		@Override public String getName() {return nodes.get(0).name;}
		@Override public int getNumOccupants() {
			int numOccs = 0;
			for (ANode n : nodes) {
				numOccs += n.getNumOccupants();
			}
			return numOccs;
		}
		@Override public int getExitedVia() {return primary.getExitedVia();}
	}
	
	private final List<IUsageElement> d_sortedNodes;
	private int d_initialOccupants;
	
	public RoomUsageWriter(KB kb) {
		List<IUsageElement> nodes = new ArrayList<>(kb.getNodes().size());
		
		// Build up list of nodes, minus the door nodes and elevator rooms
		Set<ANode> ignoreSet = new IdentityHashSet<>(kb.getDoorNodes());
		// Elevator rooms are left out here so they are counted only through their composite
		// column.
		ignoreSet.addAll(kb.getElevatorControl().getAllElevatorRooms());
		for (ANode n : kb.getNodes()) {
			if (ignoreSet.contains(n)) continue;
			nodes.add(new NodeUsage(n));
		}
		for (Elevator e : kb.getElevatorControl().getElevators()) {
			ANode discharge = e.getDischargeNode();
			List<ANode> pickupRooms = new ArrayList<>(e.getLevels().size());
			for (ElevatorLevel level : e.getLevels()) {
				pickupRooms.add(level.pickupNode);
			}
			
			nodes.add(new CompositeNodeUsage(discharge, pickupRooms));
		}
		
		// Sort the nodes by object name
		Collections.sort(nodes, new Comparator<IUsageElement>() {
			@Override public int compare(IUsageElement a, IUsageElement b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		
		// Store the node list
		d_sortedNodes = nodes;
		
		// Store the initial number of occupants in the building that are represented
		d_initialOccupants = kb.getAgents().size();
		
	}
	
	public void writeHeader(final PrintStream oStream) {
		Consumer<Object> write = (Object field) -> {
			// Make sure any column header contains a leading and trailing quote-mark.
			String quotes = '"' + field.toString() + '"';
			
			// Print as a string of the specified length using the English locale
			int len = Math.max(MIN_FLD_LEN, quotes.length());
			// Width is max(6, quoted length). For example, "Hall" quoted is 6 characters wide, and
			// "Lobby A" quoted is 9.
			oStream.printf(Locale.ENGLISH, "%" + len + "s, ", quotes);
		};
		
		// Time field
		write.accept(Header.TIME);

		// Total remaining count
		write.accept(Header.REMAINING_TOTAL);
		
		// Total exited count
		write.accept(Header.EXITED_TOTAL);

		// Ouput all the column names
		for (IUsageElement n : d_sortedNodes) {
			write.accept(n.getName());
		}

		// Write out the newline
		oStream.println();
		
		// Flush data
		oStream.flush();
	}
	
	public void writeFrame(PrintStream oStream, double simTime) {
		// Calculate the total exited
		int numExited = 0;
		for (IUsageElement n : d_sortedNodes) {
			numExited += n.getExitedVia();
		}
		
		// Write out simulation time first
		oStream.printf(Locale.ENGLISH, "%9.2f, ", simTime);
		
		// Write out total remaining occupants
		oStream.printf(Locale.ENGLISH, "%8d, ", d_initialOccupants - numExited);
		
		// Write out total exited occupants
		oStream.printf(Locale.ENGLISH, "%8d, ", numExited);
		
		// Output the occupant count of each column
		for (IUsageElement n : d_sortedNodes) {
			// Name length plus 2 for the quotes is the same rule as the header, so each value sits
			// under its header. For example, "Room 1" gives width 8.
			int len = Math.max(MIN_FLD_LEN, n.getName().length() + 2);
			oStream.printf(Locale.ENGLISH, "%" + len + "d, ", n.getNumOccupants());
		}

		// Write out the newline
		oStream.println();
		
		// Flush data
		oStream.flush();
	}
	
	/* Enum that acts as an object type and a supplier for header strings. */
	public enum Header implements Supplier<WriterIntl.ColHeader> {
		TIME (WriterIntl.intl("time(s)")),
		REMAINING_TOTAL (WriterIntl.intl("Remaining (Total)")),
		EXITED_TOTAL (WriterIntl.intl("Exited (Total)"));
		
		public final WriterIntl.ColHeader val;
		Header(WriterIntl.ColHeader str) {this.val = str;}
		@Override public String toString() {return val.toString();}
		@Override public WriterIntl.ColHeader get() {return val;}
	}
}
