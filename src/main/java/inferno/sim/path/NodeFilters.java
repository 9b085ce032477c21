/*
 * Node predicates; rejectElevators accepts only nodes whose elevator level is null and uses one
 * shared instance.
 */
package inferno.sim.path;

import inferno.data2.ANode;

import java.io.ObjectStreamException;
import java.util.function.Predicate;

import thunderheadeng.util.APredicate;
import thunderheadeng.util.Predicates;

public class NodeFilters extends Predicates
{
	public static Predicate<ANode> rejectElevators()
	{
		return RejectElevators.INSTANCE;
	}
	private static class RejectElevators extends APredicate<ANode>
	{
		public static RejectElevators INSTANCE = new RejectElevators();
		static final long serialVersionUID = 1L;
		
		@Override
		public boolean test(ANode n)
		{
			return n.getElevatorLevel() == null;
		}
		
		/**
		 * Deserialization returns the shared INSTANCE instead of a new copy, so the singleton
		 * stays unique.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			return INSTANCE;
		}
	}
}
