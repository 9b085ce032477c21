/* Stand-in for thunderheadeng.scene3d.nativebuffered.ModelScene (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.scene3d.nativebuffered;

/** A tool scene; the callers only make empty arrays of it (IToolController.getToolScenes()). */
public class ModelScene {
}
