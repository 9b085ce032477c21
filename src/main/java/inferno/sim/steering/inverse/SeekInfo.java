/*
 * Bundles a seek curve, a path-change filter and a seeking flag in final fields, which
 * Seek.getSeekDirs reads to sample directions.
 */
package inferno.sim.steering.inverse;

import inferno.sim.path.PathChange;

import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

public class SeekInfo {
	public final IParametric3D							seekCurve;
	public final Predicate<PathChange>				transientPathFilter;
	/**
	 * When true, Seek.getSeekDirs puts angle 0 first and NaN second; when false, the order is
	 * reversed.
	 */
	public final boolean									seeking;

	public SeekInfo(final IParametric3D seekCurve, final Predicate<PathChange> transientPathFilter, final boolean seeking)
	{
		this.seekCurve = seekCurve;
		this.transientPathFilter = transientPathFilter;
		this.seeking = seeking;
	}
}
