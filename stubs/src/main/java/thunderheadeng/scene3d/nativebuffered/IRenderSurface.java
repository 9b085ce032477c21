/* Stand-in for thunderheadeng.scene3d.nativebuffered.IRenderSurface (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** Something a view is drawn on (inferno.vis.GLView implements it). Sizes are in pixels. */
public interface IRenderSurface {
	int getWidth();

	int getHeight();

	/** Lays the root panel out to the surface's current size. */
	void updateLayout();

	void pauseRender();

	void render();

	void render(Viewport vp);

	void resumeRender();

	void resumeRender(boolean render);
}
