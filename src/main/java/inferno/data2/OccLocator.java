package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Spatial indexing for all occupants in the building, organized by {@link #getFuzzyBounds(OccAgent, double)}.
 */
public class OccLocator extends RTree<OccAgent> implements Serializable {
	private static final long serialVersionUID = -2774551795712987515L;
	/**
	 * Stored boxes are padded by the distance covered in this many timesteps at the current speed.
	 * At 1.24 m/s and dt 0.025 the padding is 1.24 * 0.025 * 20 = 0.62 m per side.
	 */
	private static final double NUM_PREDICT_TIMESTEPS = 20;
	/**
	 * If more than this fraction of agents must be reinserted, the whole tree is rebuilt instead.
	 * With 100 agents, 64 outdated agents trigger a rebuild and 63 do not.
	 */
	private final double d_crossoverFactor = 0.63;

	public OccLocator() {
	}

	/**
	 * Insert a new occupant into this locator.
	 */
	public void insert(OccAgent oa, double dt) {
		insert(getFuzzyBounds(oa, dt), oa);
	}

	/**
	 * Update with (possibly) changed {@link OccAgent}s.
	 * 
	 * @param kb
	 *            - the local {@link KB}; only used to read the current time.
	 * @param all
	 *            - all agents; these are changed only if they have moved outside their current bounding box.
	 * @param dt
	 */
	public void update(KB kb, Collection<OccAgent> all, double dt) {
		// The cast truncates. With a single agent maxKill is 0, so any outdated agent rebuilds the
		// tree.
		int maxKill = (int) (all.size() * d_crossoverFactor);
		Collection<OccAgent> rem = getUpdateAgents(kb, all, dt, maxKill);
		if (rem.size() > maxKill) {
			// Rebuild crossover!
			clear();
			for (OccAgent oa : all)
				insert(oa, dt);
		}
		else {
			// Partial rebuild
			for (OccAgent oa : rem) {
				remove(oa);
				insert(oa, dt);
			}
		}
	}

	/**
	 * Stops collecting once the count passes maxKill, because past that point only the crossover
	 * decision matters. An empty tree returns all agents, which always exceeds maxKill when there
	 * are any agents.
	 */
	private Collection<OccAgent> getUpdateAgents(KB kb, Collection<OccAgent> all, double dt, int maxKill) {
		if (isEmpty())
			return all;
		double tPrev = kb.getCurrentSimTime() - dt;
		List<OccAgent> rem = new ArrayList<>(all.size());
		for (OccAgent oa : all) {
			if (needsUpdate(tPrev, oa)) {
				rem.add(oa);
				if (rem.size() > maxKill)
					break;
			}
		}
		return rem;
	}

	/**
	 * True when the agent has no stored box, or its unpadded box no longer lies fully inside the
	 * stored padded one.
	 */
	private boolean needsUpdate(double tPrev, OccAgent oa) {
		AABox bounds = getBounds(oa);
		if (bounds == null)
			return true;
		Containment contain = bounds.test(oa.getOcc().getBoundingBox(false));
		return contain != Containment.INSIDE;
	}

	/**
	 * getBoundingBox builds a new AABox on each call, so growing it here leaves the occupant
	 * untouched. The padding is also applied in z.
	 */
	private static AABox getFuzzyBounds(OccAgent oa, double dt) {
		AABox bounds = oa.getOcc().getBoundingBox(false);
		double dBound = oa.getVel().length() * dt * NUM_PREDICT_TIMESTEPS;
		bounds.set(bounds.getMinX() - dBound, bounds.getMinY() - dBound,
				bounds.getMinZ() - dBound, bounds.getMaxX() + dBound,
				bounds.getMaxY() + dBound, bounds.getMaxZ() + dBound);
		return bounds;
	}

	/**
	 * Uses the locator to determine if occ3d of agent 'oa' at position 'pos' intrudes on the radius
	 * of any other agent. The {@link OccAgent#getOcc()}'s bounding box is used but the bounding cylinders
	 * of both occupants are considered.
	 */
	public boolean occOverlapsOthers(final OccAgent oa, final Point3d pos, final double epsilon) {
		// A one-element array lets the anonymous callback report a result. The exception ends the
		// search at the first overlap.
		final boolean[] found = new boolean[] {false};
		final AABox oas = oa.getOcc().getBoundingBox(pos, true);
		try {
			find(oas, new IResult<OccAgent>() {
				@Override
				public void mark(OccAgent obj, Containment result) {
					// Overlap means the 3D centre distance falls short of the summed collision
					// radii by more than epsilon. Radii 0.2 and 0.2 at distance 0.35 with epsilon
					// 0.01 give -0.05, which is an overlap.
					if (obj != oa &&
							(pos.distance(obj.getPos()) - oa.getCollisionRadius() - obj.getCollisionRadius())
									< -epsilon) {
						found[0] = true;
						throw new CancellationException();
					}
				}
			});
		}
		catch (CancellationException x) {
		}
		return found[0];
	}

	/**
	 * Performs a find, re-testing agents that are not fully inside against their collision radius
	 * bounding boxes.
	 */
	@Override
	public void find(final ITest<AABox> test, final IResult<? super OccAgent> result) {
		// The tree holds padded boxes, so only an INSIDE result is passed straight through. Any
		// other result is re-tested against the occupant's collision-radius box, and only a
		// positive Containment is reported.
		super.find(test, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent obj, Containment contain) {
				if (contain == Containment.INSIDE)
					result.mark(obj, contain);
				else {
					contain = test.test(obj.getOcc().getBoundingBox(true));
					if (contain.positive)
						result.mark(obj, contain);
				}
			}
		});
	}

	public List<OccAgent> occsNear(Point3d pt, double rad, Predicate<OccAgent> filter) {
		BoundingSphere ball = new BoundingSphere(pt, rad);
		List<OccAgent> near = new ArrayList<>();
		// This overload excludes nobody by itself; only 'filter' decides.
		find(ball, new CollResult<>(near, OccAgent.class, filter));
		return near;
	}

	/**
	 * Returns a list of {@link OccAgent}s near 'oa', excluding 'oa' itself.
	 * 
	 * @param rad - the search radius
	 */
	public List<OccAgent> occsNear(OccAgent oa, double rad) {
		// No floor planes are passed, so the floor test accepts everything.
		return occsNear(oa, rad, Filters.acceptAll(OccAgent.class));
	}

	/**
	 * Returns a list of {@link OccAgent}s near 'oa', excluding 'oa' itself. 'filter' selects which agents
	 * from the nearby ones to include.
	 * 
	 * @param rad - the search radius
	 * @param floorPlanes - if present, a floor will be constructed by the intersection of these planes.
	 *            Points to be tested will be tested for containment within this 'floor'.
	 */
	public List<OccAgent> occsNear(OccAgent oa, double rad, Predicate<OccAgent> filter, final Plane3d... floorPlanes) {
		// The z band extends rW below the feet and above the head. With rad 1.0, collision radius
		// 0.2286, z 0 and height 1.8288, the band is [-0.7714, 2.6002].
		final double rW = rad - oa.getCollisionRadius();
		final double minz = oa.getPos().z - rW;
		final double maxz = oa.getPos().z + oa.getOcc().height + rW;
		filter = Predicates.and(Filters.reject(oa), filter);
		return occsNear(oa.getPos(), rad, minz, maxz, filter, floorPlanes);
	}

	public List<OccAgent> occsNear(final Point3d ptL, final double rad, final double minz, final double maxz,
			final Predicate<OccAgent> filter, final Plane3d... floorPlanes) {
		final List<OccAgent> nearOccs = new ArrayList<>();
		// A squared radius lets the cylinder test compare without square roots.
		final double rsq = rad * rad;
		find(new ITest<AABox>() {
			@Override
			public Containment test(AABox aabox) {
				return testNearOcc(aabox, ptL, rsq, minz, maxz, floorPlanes);
			}
		}, new IResult<OccAgent>() {
			@Override
			public void mark(OccAgent obj, Containment result) {
				if (filter.test(obj))
					nearOccs.add(obj);
			}
		});
		return nearOccs;
	}

	/**
	 * Applies three tests: the z band, a vertical cylinder in xy, and the floor hull. Any OUTSIDE
	 * prunes the box at once. INSIDE is returned only when all three report INSIDE, otherwise
	 * INTERSECTS.
	 */
	private static Containment testNearOcc(AABox b, Point3d ptL, double rsq, double minz, double maxz,
			Plane3d... floorPlanes) {
		Point3d bmin = b.getMin();
		Point3d bmax = b.getMax();
		int nContained = 0;
		Containment cz = planesContainAABB(minz, maxz, bmin.z, bmax.z);
		if (cz == Containment.OUTSIDE)
			return Containment.OUTSIDE;
		else if (cz == Containment.INSIDE)
			nContained++;
		Containment cXY = infCylContainsAABB(bmin.x, bmin.y, bmax.x, bmax.y, ptL.x, ptL.y, rsq);
		if (cXY == Containment.OUTSIDE)
			return Containment.OUTSIDE;
		else if (cXY == Containment.INSIDE)
			nContained++;
		Containment cFloor = testConvexHull(bmin, bmax, floorPlanes);
		if (cFloor == Containment.OUTSIDE)
			return cFloor;
		else if (cFloor == Containment.INSIDE)
			nContained++;
		return (nContained == 3) ? Containment.INSIDE : Containment.INTERSECTS;
	}

	private static Containment testConvexHull(Point3d bmin, Point3d bmax, Plane3d... floorPlanes) {
		// No planes imposes no floor, so INSIDE keeps the combined result able to reach INSIDE.
		if (floorPlanes.length == 0)
			return Containment.INSIDE;
		Point3d pt = new Point3d();
		int nContained = 0;
		for (int i = 0; i < floorPlanes.length; i++) {
			Containment contain = testPlane(bmin, bmax, floorPlanes[i], pt);
			if (contain == Containment.OUTSIDE)
				return contain;
			else if (contain == Containment.INSIDE)
				nContained++;
		}
		return (nContained == floorPlanes.length) ? Containment.INSIDE : Containment.INTERSECTS;
	}

	/**
	 * A corner with dot <= 0 is on the inside. The first corner whose side differs from the
	 * earlier ones gives INTERSECTS.
	 */
	private static Containment testPlane(Point3d bmin, Point3d bmax, Plane3d plane, Point3d pt) {
		int nCorners = 0;
		for (int i = 0; i < 8; i++) {
			getPoint(bmin, bmax, i, pt);
			if (plane.dot(pt) <= 0) {
				if (nCorners != i)
					return Containment.INTERSECTS;
				nCorners++;
			}
			else {
				// positive classification
				if (nCorners > 0)
					return Containment.INTERSECTS;
			}
		}
		if (nCorners == 0)
			return Containment.OUTSIDE;
		assert nCorners == 8;
		return Containment.INSIDE;
	}

	/**
	 * Bit 2 of i selects x, bit 1 selects y and bit 0 selects z, with 0 meaning min and 1 meaning
	 * max.
	 */
	private static void getPoint(Point3d bmin, Point3d bmax, int i, Point3d pt) {
		switch (i) {
		case 0:
			pt.set(bmin.x, bmin.y, bmin.z);
			break;
		case 1:
			pt.set(bmin.x, bmin.y, bmax.z);
			break;
		case 2:
			pt.set(bmin.x, bmax.y, bmin.z);
			break;
		case 3:
			pt.set(bmin.x, bmax.y, bmax.z);
			break;
		case 4:
			pt.set(bmax.x, bmin.y, bmin.z);
			break;
		case 5:
			pt.set(bmax.x, bmin.y, bmax.z);
			break;
		case 6:
			pt.set(bmax.x, bmax.y, bmin.z);
			break;
		case 7:
			pt.set(bmax.x, bmax.y, bmax.z);
			break;
		}
	}

	private static Containment planesContainAABB(double minz, double maxz, double minzb, double maxzb) {
		// Closed intervals: boxes that only touch the band at one z value count as INTERSECTS, not
		// OUTSIDE.
		if (minz > maxzb || minzb > maxz)
			return Containment.OUTSIDE;
		else if (minz <= minzb && maxzb <= maxz)
			return Containment.INSIDE;
		else
			return Containment.INTERSECTS;
	}

	/**
	 * Tests the xy extent of an AABB against an infinite vertical cylinder centred at (cx, cy) with squared
	 * radius 'rsq'.
	 */
	private static Containment infCylContainsAABB(double minx, double miny, double maxx, double maxy, double cx,
			double cy,
			double rsq) {
		// Lowercase names are offsets to the min corner; uppercase names are offsets to the max
		// corner.
		double mx = cx - minx, my = cy - miny, Mx = cx - maxx, My = cy - maxy;
		double mxsq = mx * mx, mysq = my * my, Mxsq = Mx * Mx, Mysq = My * My;
		// Test the min and max AABB corners against the circle
		boolean minInside = mxsq + mysq <= rsq, maxInside = Mxsq + Mysq <= rsq;
		// The four checks cover (min,min), (max,max), (min,max) and (max,min).
		if (minInside && maxInside && mxsq + Mysq <= rsq && Mxsq + mysq <= rsq) {
			// All four corners are in the circle
			return Containment.INSIDE;
		}
		else if (!minInside && !maxInside) {
			// Both corners are outside the radius; compare the closest point of the AABB
			double dsq = 0;
			// An axis adds its squared gap only when the centre lies outside the box on that axis.
			if (cx < minx)
				dsq += mxsq;
			else if (cx > maxx)
				dsq += Mxsq;
			if (cy < miny)
				dsq += mysq;
			else if (cy > maxy)
				dsq += Mysq;
			// The 1e-12 tolerance makes a circle that just touches the box count as INTERSECTS.
			return theUtil.le(dsq, rsq, 1e-12) ? Containment.INTERSECTS : Containment.OUTSIDE;
		}
		else
			return Containment.INTERSECTS;
	}

}
