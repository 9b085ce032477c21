/* Stand-in for thunderheadeng.geometry.AABox (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * An axis-aligned box. All comparisons are inclusive, so a box around a single point or a
 * flat box is a normal, valid box. A new box is empty (invalid) until something is added.
 * As a search region ({@link #test(AABox)}) it tells how another box lies in it.
 */
public class AABox implements ITest<AABox>, Serializable {
	private static final long serialVersionUID = 1L;

	private double d_minX, d_minY, d_minZ;
	private double d_maxX, d_maxY, d_maxZ;

	/** An empty box. */
	public AABox() {
		reset();
	}

	public AABox(Point3d min, Point3d max) {
		set(min.x, min.y, min.z, max.x, max.y, max.z);
	}

	/** The bounds of the given points (empty when there are none). */
	public AABox(Point3d[] pts) {
		reset();
		add(pts);
	}

	public AABox(AABox b) {
		set(b.d_minX, b.d_minY, b.d_minZ, b.d_maxX, b.d_maxY, b.d_maxZ);
	}

	/** Makes the box empty. */
	public void reset() {
		d_minX = d_minY = d_minZ = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = d_maxZ = Double.NEGATIVE_INFINITY;
	}

	public void set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_minX = minX;
		d_minY = minY;
		d_minZ = minZ;
		d_maxX = maxX;
		d_maxY = maxY;
		d_maxZ = maxZ;
	}

	/** Grows the box to hold the point. */
	public void add(Point3d p) {
		if (p.x < d_minX) d_minX = p.x;
		if (p.y < d_minY) d_minY = p.y;
		if (p.z < d_minZ) d_minZ = p.z;
		if (p.x > d_maxX) d_maxX = p.x;
		if (p.y > d_maxY) d_maxY = p.y;
		if (p.z > d_maxZ) d_maxZ = p.z;
	}

	public void add(Point3d[] pts) {
		for (Point3d p : pts)
			add(p);
	}

	/** Grows the box to hold another box; empty boxes are ignored. */
	public void add(AABox b) {
		if (b == null || !b.isValid())
			return;
		if (b.d_minX < d_minX) d_minX = b.d_minX;
		if (b.d_minY < d_minY) d_minY = b.d_minY;
		if (b.d_minZ < d_minZ) d_minZ = b.d_minZ;
		if (b.d_maxX > d_maxX) d_maxX = b.d_maxX;
		if (b.d_maxY > d_maxY) d_maxY = b.d_maxY;
		if (b.d_maxZ > d_maxZ) d_maxZ = b.d_maxZ;
	}

	/** True when the box holds at least one point. */
	public boolean isValid() {
		return d_minX <= d_maxX && d_minY <= d_maxY && d_minZ <= d_maxZ;
	}

	public Point3d getMin() {
		return new Point3d(d_minX, d_minY, d_minZ);
	}

	public Point3d getMax() {
		return new Point3d(d_maxX, d_maxY, d_maxZ);
	}

	public double getMinX() { return d_minX; }
	public double getMinY() { return d_minY; }
	public double getMinZ() { return d_minZ; }
	public double getMaxX() { return d_maxX; }
	public double getMaxY() { return d_maxY; }
	public double getMaxZ() { return d_maxZ; }

	/** Extent along x (0 for an empty box). */
	public double getWidth() {
		return isValid() ? d_maxX - d_minX : 0.0;
	}

	/** Extent along y (0 for an empty box). */
	public double getDepth() {
		return isValid() ? d_maxY - d_minY : 0.0;
	}

	/** A new box with the same centre and every extent multiplied by f (an empty box stays empty). */
	public AABox scale(double f) {
		AABox b = new AABox();
		if (!isValid())
			return b;
		double cx = 0.5 * (d_minX + d_maxX), hx = 0.5 * (d_maxX - d_minX) * f;
		double cy = 0.5 * (d_minY + d_maxY), hy = 0.5 * (d_maxY - d_minY) * f;
		double cz = 0.5 * (d_minZ + d_maxZ), hz = 0.5 * (d_maxZ - d_minZ) * f;
		b.set(cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz);
		return b;
	}

	public boolean contains(Point3d p) {
		return d_minX <= p.x && p.x <= d_maxX
				&& d_minY <= p.y && p.y <= d_maxY
				&& d_minZ <= p.z && p.z <= d_maxZ;
	}

	/** Containment with the box grown by eps on every side. */
	public boolean contains(Point3d p, double eps) {
		return d_minX - eps <= p.x && p.x <= d_maxX + eps
				&& d_minY - eps <= p.y && p.y <= d_maxY + eps
				&& d_minZ - eps <= p.z && p.z <= d_maxZ + eps;
	}

	/** True when the boxes share at least one point (touching counts). */
	public boolean intersects(AABox b) {
		return isValid() && b.isValid()
				&& d_minX <= b.d_maxX && b.d_minX <= d_maxX
				&& d_minY <= b.d_maxY && b.d_minY <= d_maxY
				&& d_minZ <= b.d_maxZ && b.d_minZ <= d_maxZ;
	}

	/** True when b lies wholly in this box. */
	private boolean holds(AABox b) {
		return isValid() && b.isValid()
				&& d_minX <= b.d_minX && b.d_maxX <= d_maxX
				&& d_minY <= b.d_minY && b.d_maxY <= d_maxY
				&& d_minZ <= b.d_minZ && b.d_maxZ <= d_maxZ;
	}

	/** How b lies in this box: INSIDE (wholly), INTERSECTS (partly) or OUTSIDE. */
	@Override
	public Containment test(AABox b) {
		if (!intersects(b))
			return Containment.OUTSIDE;
		return holds(b) ? Containment.INSIDE : Containment.INTERSECTS;
	}

	@Override
	public String toString() {
		if (!isValid())
			return "AABox[empty]";
		return "AABox[(" + d_minX + ", " + d_minY + ", " + d_minZ + ") - (" + d_maxX + ", " + d_maxY + ", " + d_maxZ + ")]";
	}
}
