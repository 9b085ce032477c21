/* Stand-in for thunderheadeng.scene3d.nativebuffered.ARenderCounter (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/**
 * Render requests with nestable pausing: while paused, requests are gathered (as one bounding viewport)
 * and drawn when the last pause is resumed.
 */
public abstract class ARenderCounter {
	private int d_pauses;
	private Viewport d_pending;

	/** Draws the viewport now. */
	protected abstract void forceRender(Viewport vp);

	/** The whole surface. */
	protected abstract Viewport getFullVP();

	public synchronized void pauseRender() {
		d_pauses++;
	}

	public void render() {
		render(getFullVP());
	}

	public synchronized void render(Viewport vp) {
		if (d_pauses > 0)
			d_pending = d_pending == null ? vp : union(d_pending, vp);
		else
			forceRender(vp);
	}

	/** Same as resumeRender(true). */
	public void resumeRender() {
		resumeRender(true);
	}

	/** Ends one pause; when none is left, draws what was asked meanwhile if render is set, else drops it. */
	public synchronized void resumeRender(boolean render) {
		if (d_pauses == 0)
			return;
		if (--d_pauses > 0)
			return;
		Viewport vp = d_pending;
		d_pending = null;
		if (render && vp != null)
			forceRender(vp);
	}

	private static Viewport union(Viewport a, Viewport b) {
		int x = Math.min(a.x(), b.x());
		int y = Math.min(a.y(), b.y());
		int x2 = Math.max(a.x() + a.w(), b.x() + b.w());
		int y2 = Math.max(a.y() + a.h(), b.y() + b.h());
		return new Viewport(x, y, x2 - x, y2 - y);
	}
}
