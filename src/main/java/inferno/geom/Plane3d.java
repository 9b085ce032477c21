package inferno.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A plane in 3 dimensions whose semantics are the same as those of a Quat4d or Quat4f.
 * @see {@link javax.vecmath.Quat4d}
 * @see {@link javax.vecmath.Quat4f}
 */
@SuppressWarnings("serial")
public class Plane3d implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * The plane is x*X + y*Y + z*Z + w = 0. The normal is unit length only when it is set from
	 * three points.
	 */
	public double x, y, z, w;

	public Plane3d() {
		
	}
	
	public Plane3d(double x, double y, double z, double w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	public Plane3d(Vector3d normal, Point3d a) {
		set(normal, a);
	}
	
	public Plane3d(Point3d a, Point3d b, Point3d c) {
		set(a, b, c);
	}
	
	public void set(Point3d a, Point3d b, Point3d c) {
		Vector3d ab = new Vector3d();
		ab.sub(b, a);
		Vector3d ac = new Vector3d();
		ac.sub(c, a);
		Vector3d norm = new Vector3d();
		norm.cross(ab, ac);
		// Collinear points give a zero cross product, and normalizing it yields NaN components.
		// The a-b-c winding sets which way the normal faces.
		norm.normalize();
		
		this.x = norm.x;
		this.y = norm.y;
		this.z = norm.z;
		this.w = calcD(norm, a);
	}
	
	public void set(Vector3d normal, Point3d a) {
		this.x = normal.x;
		this.y = normal.y;
		this.z = normal.z;
		// The normal is used as given and is not normalized.
		this.w = calcD(normal, a);
	}
	
	/**
	 * Get the normal of the plane as a vector.
	 */
	public Vector3d getNormal() {
		return new Vector3d(x, y, z);
	}
	
	/**
	 * Get the w/distance from origin of the plane. This value will be positive
	 * if the plane normal is pointing towards the origin.
	 */
	public static double calcD(Vector3d normal, Point3d a) {
		// For example, normal (0,0,1) and point (0,0,5) give w = -5, which is the plane z = 5.
		return -(normal.x * a.x + normal.y * a.y + normal.z * a.z);
	}
	
	/**
	 * Gets the distance from the plane to the point.
	 */
	public double distance(Point3d a) {
		return Math.abs(x * a.x + y * a.y + z * a.z + w) / Math.sqrt(x * x + y * y
				+ z * z);
	}
	
	/**
	 * Projects a point onto the plane.
	 */
	public Point3d project(Point3d a) {
		Point3d result = new Point3d();
		project(result, a);
		return result;
	}
	
	/**
	 * Projects a point onto the plane.
	 */
	public void project(Point3d result, Point3d a) {
		// Dividing by the squared normal length makes this work for any normal length. For
		// example, plane (0,0,1,-5) and point (1,2,8) give d = 3 and result (1,2,5).
		double d = dot(a) / (x * x + y * y + z * z);
		result.set(a.x - x * d, a.y - y * d, a.z - z * d);
	}
	
	/**
	 * A fast dot product between the plane and a point.
	 */
	public double dot(Point3d a) {
		// This is signed and positive on the side the normal points to. It equals the true
		// distance only for a unit normal.
		return x * a.x + y * a.y + z * a.z + w;
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z  + ", " + w + ")";
	}

	public double distanceLInf(Plane3d p2)
	{
		// This compares coefficients, so a scaled or negated copy of the same plane is not equal.
		return Math.max(Math.max(Math.max(Math.abs(x - p2.x), Math.abs(y - p2.y)), Math.abs(z - p2.z)), Math.abs(w - p2.w));
	}

	public boolean epsilonEquals(Plane3d plane, double epsilon)
	{
		return distanceLInf(plane) <= epsilon;
	}
}
