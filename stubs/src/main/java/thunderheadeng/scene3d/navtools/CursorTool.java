/* Stand-in for thunderheadeng.scene3d.navtools.CursorTool (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.navtools;

import thunderheadeng.scene3d.nativebuffered.View;

/** A mouse tool: a function working for a controller in a view (see thunderheadeng.gui.tool.ToolManager). */
public class CursorTool {
	private final IToolController d_ctrl;
	private final AToolFunction<? super CursorTool> d_func;
	private View d_view;

	public CursorTool(IToolController ctrl, AToolFunction<? super CursorTool> func) {
		d_ctrl = ctrl;
		d_func = func;
	}

	public void setView(View view) {
		d_view = view;
	}

	public AToolFunction<? super CursorTool> getFunction() {
		return d_func;
	}
}
