/* Stand-in for thunderheadeng.gui.colorscheme.ColorScheme (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** A named set of colours by key (keys such as thunderheadeng.scene3d.SceneColors.TOOL_COLOR). */
public class ColorScheme {
	private final String d_name;
	private final Map<String, Color> d_colors = new HashMap<>();

	public ColorScheme(String name) {
		d_name = name;
	}

	public void setColor(String key, Color color) {
		d_colors.put(key, color);
	}

	@Override
	public String toString() {
		return d_name;
	}
}
