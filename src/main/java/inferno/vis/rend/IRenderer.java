/*
 * Contract for drawing one object type in opaque and translucent passes and reporting its bounding
 * box.
 */
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/**
 * Renders a specific object type.
 */
public interface IRenderer<T>
{
	public void renderOpaque(GLView view, KB kb, T o) throws Exception; 
	public void renderTranslucent(GLView view, KB kb, T o) throws Exception;
	public AABox getBounds(T o);
}
