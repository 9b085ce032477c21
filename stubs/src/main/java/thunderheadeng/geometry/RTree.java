/* Stand-in for thunderheadeng.geometry.RTree (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * An R-tree (Guttman, quadratic split) of objects by their bounding boxes. Each object is
 * held once (by identity); inserting an object already held replaces its box.
 * <p>
 * {@link #find} walks the tree with a search region: a subtree whose box is OUTSIDE is skipped,
 * one that is INSIDE has all its objects marked INSIDE with no further tests, one that
 * INTERSECTS is searched further; every object is marked with the containment of its own box
 * when that is positive. Exceptions thrown by the result (e.g. a CancellationException to stop
 * early) pass through.
 */
public class RTree<T> implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int MAX_ITEMS = 8;
	private static final int MIN_ITEMS = 3;

	private Node<T> d_root = new Node<>(true);
	private final IdentityHashMap<T, Entry<T>> d_entries = new IdentityHashMap<>();

	public RTree() {
	}

	/** Adds obj with the given bounds (the box is copied). */
	public void insert(AABox box, T obj) {
		remove(obj);
		Entry<T> e = new Entry<>(new AABox(box), obj);
		d_entries.put(obj, e);
		insertEntry(e);
	}

	/** Removes obj; nothing happens when it is not held. */
	public void remove(T obj) {
		Entry<T> e = d_entries.remove(obj);
		if (e == null)
			return;
		Node<T> leaf = e.parent;
		leaf.items.remove(e);
		e.parent = null;
		condense(leaf);
	}

	public void clear() {
		d_root = new Node<>(true);
		d_entries.clear();
	}

	public boolean isEmpty() {
		return d_entries.isEmpty();
	}

	/** The box obj was inserted with (a copy), or null when obj is not held. */
	public AABox getBounds(T obj) {
		Entry<T> e = d_entries.get(obj);
		return e == null ? null : new AABox(e.box);
	}

	/** The bounds of everything held (empty when the tree is). */
	public AABox getBoundingBox() {
		return new AABox(d_root.box);
	}

	/** Marks every object whose box takes part in the search region (see the class comment). */
	public void find(ITest<AABox> test, IResult<? super T> result) {
		if (d_entries.isEmpty())
			return;
		Containment c = test.test(d_root.box);
		if (c == Containment.INSIDE)
			markAll(d_root, result);
		else if (c.positive)
			search(d_root, test, result);
	}

	private void search(Node<T> n, ITest<AABox> test, IResult<? super T> result) {
		for (Item<T> it : n.items) {
			Containment c = test.test(it.box);
			if (!c.positive)
				continue;
			if (n.leaf)
				result.mark(((Entry<T>) it).obj, c);
			else if (c == Containment.INSIDE)
				markAll((Node<T>) it, result);
			else
				search((Node<T>) it, test, result);
		}
	}

	private void markAll(Node<T> n, IResult<? super T> result) {
		for (Item<T> it : n.items) {
			if (n.leaf)
				result.mark(((Entry<T>) it).obj, Containment.INSIDE);
			else
				markAll((Node<T>) it, result);
		}
	}

	private void insertEntry(Entry<T> e) {
		Node<T> n = d_root;
		while (!n.leaf)
			n = chooseChild(n, e.box);
		n.add(e);
		while (n != null) {
			if (n.items.size() > MAX_ITEMS)
				split(n);
			else
				n.box.add(e.box);
			n = n.parent;
		}
	}

	private static <T> Node<T> chooseChild(Node<T> n, AABox b) {
		Node<T> best = null;
		double bestGrow = 0, bestCost = 0;
		for (Item<T> it : n.items) {
			double cost = cost(it.box);
			double grow = unionCost(it.box, b) - cost;
			if (best == null || grow < bestGrow || (grow == bestGrow && cost < bestCost)) {
				best = (Node<T>) it;
				bestGrow = grow;
				bestCost = cost;
			}
		}
		return best;
	}

	/** Splits an over-full node in two (quadratic split); a split root gets a new root above it. */
	private void split(Node<T> n) {
		List<Item<T>> all = new ArrayList<>(n.items);
		int s1 = 0, s2 = 1;
		double worst = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < all.size(); i++) {
			for (int j = i + 1; j < all.size(); j++) {
				AABox a = all.get(i).box, b = all.get(j).box;
				double waste = unionCost(a, b) - cost(a) - cost(b);
				if (waste > worst) {
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		}
		Node<T> nn = new Node<>(n.leaf);
		Item<T> seed1 = all.get(s1), seed2 = all.get(s2);
		all.remove(s2);
		all.remove(s1);
		n.items.clear();
		n.box.reset();
		n.add(seed1);
		nn.add(seed2);
		while (!all.isEmpty()) {
			if (n.items.size() + all.size() <= MIN_ITEMS) {
				for (Item<T> it : all)
					n.add(it);
				break;
			}
			if (nn.items.size() + all.size() <= MIN_ITEMS) {
				for (Item<T> it : all)
					nn.add(it);
				break;
			}
			int pick = 0;
			double pickDiff = Double.NEGATIVE_INFINITY, g1 = 0, g2 = 0;
			double c1 = cost(n.box), c2 = cost(nn.box);
			for (int i = 0; i < all.size(); i++) {
				AABox b = all.get(i).box;
				double d1 = unionCost(n.box, b) - c1, d2 = unionCost(nn.box, b) - c2;
				if (Math.abs(d1 - d2) > pickDiff) {
					pickDiff = Math.abs(d1 - d2);
					pick = i;
					g1 = d1;
					g2 = d2;
				}
			}
			Item<T> it = all.remove(pick);
			boolean first = g1 != g2 ? g1 < g2
					: c1 != c2 ? c1 < c2 : n.items.size() <= nn.items.size();
			(first ? n : nn).add(it);
		}
		if (n == d_root) {
			Node<T> root = new Node<>(false);
			root.add(n);
			root.add(nn);
			d_root = root;
		} else {
			n.parent.add(nn);
			n.parent.recalc();
		}
	}

	/** Fixes the tree above a leaf that lost an entry; under-full nodes are dissolved and their entries put back. */
	private void condense(Node<T> n) {
		List<Entry<T>> orphans = new ArrayList<>();
		while (n != d_root) {
			Node<T> p = n.parent;
			if (n.items.size() < MIN_ITEMS) {
				p.items.remove(n);
				n.parent = null;
				collect(n, orphans);
			} else {
				n.recalc();
			}
			n = p;
		}
		d_root.recalc();
		while (!d_root.leaf && d_root.items.size() == 1) {
			d_root = (Node<T>) d_root.items.get(0);
			d_root.parent = null;
		}
		if (!d_root.leaf && d_root.items.isEmpty())
			d_root = new Node<>(true);
		for (Entry<T> e : orphans)
			insertEntry(e);
	}

	private static <T> void collect(Node<T> n, List<Entry<T>> out) {
		for (Item<T> it : n.items) {
			if (n.leaf)
				out.add((Entry<T>) it);
			else
				collect((Node<T>) it, out);
		}
	}

	/** Size measure used to keep nodes tight: half the surface plus the edge sum (non-zero for flat boxes). */
	private static double cost(AABox b) {
		if (!b.isValid())
			return 0.0;
		return cost(b.getMaxX() - b.getMinX(), b.getMaxY() - b.getMinY(), b.getMaxZ() - b.getMinZ());
	}

	private static double cost(double dx, double dy, double dz) {
		return dx * dy + dy * dz + dz * dx + dx + dy + dz;
	}

	private static double unionCost(AABox a, AABox b) {
		if (!a.isValid())
			return cost(b);
		if (!b.isValid())
			return cost(a);
		double dx = Math.max(a.getMaxX(), b.getMaxX()) - Math.min(a.getMinX(), b.getMinX());
		double dy = Math.max(a.getMaxY(), b.getMaxY()) - Math.min(a.getMinY(), b.getMinY());
		double dz = Math.max(a.getMaxZ(), b.getMaxZ()) - Math.min(a.getMinZ(), b.getMinZ());
		return cost(dx, dy, dz);
	}

	private abstract static class Item<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		final AABox box;
		Node<T> parent;

		Item(AABox box) {
			this.box = box;
		}
	}

	private static final class Entry<T> extends Item<T> {
		private static final long serialVersionUID = 1L;
		final T obj;

		Entry(AABox box, T obj) {
			super(box);
			this.obj = obj;
		}
	}

	private static final class Node<T> extends Item<T> {
		private static final long serialVersionUID = 1L;
		final boolean leaf;
		final ArrayList<Item<T>> items = new ArrayList<>(MAX_ITEMS + 1);

		Node(boolean leaf) {
			super(new AABox());
			this.leaf = leaf;
		}

		void add(Item<T> it) {
			items.add(it);
			it.parent = this;
			box.add(it.box);
		}

		void recalc() {
			box.reset();
			for (Item<T> it : items)
				box.add(it.box);
		}
	}
}
