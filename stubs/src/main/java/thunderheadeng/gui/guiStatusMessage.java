/* Stand-in for thunderheadeng.gui.guiStatusMessage (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

/** A status line; the callers only name the type (IToolController.getStatusMessage() returns null). */
public class guiStatusMessage {
}
