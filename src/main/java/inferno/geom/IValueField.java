package inferno.geom;

import inferno.data2.TriPoint;

/**
 * Returns a value at any given point on the mesh.
 */
public interface IValueField<T> {
	/**
	 * Sampled at a mesh point. The type of the result is up to the implementation.
	 */
	public T getValue(TriPoint p);
}
