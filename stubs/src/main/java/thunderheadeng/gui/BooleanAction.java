/* Stand-in for thunderheadeng.gui.BooleanAction (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * An on/off action. The state is the action's {@link Action#SELECTED_KEY} value, so a JToggleButton made
 * from it (and a ButtonGroup around such buttons) keeps it in step. {@link #stateChanged()} is called
 * whenever the state flips (not for the initial value).
 */
@SuppressWarnings("serial")
public class BooleanAction extends AbstractAction {
	public BooleanAction(String name, boolean initVal) {
		super(name);
		putValue(SELECTED_KEY, initVal);
		addPropertyChangeListener(e -> {
			if (SELECTED_KEY.equals(e.getPropertyName()))
				stateChanged();
		});
	}

	public boolean isSelected() {
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	/** Called after the state has changed. */
	protected void stateChanged() {
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src instanceof AbstractButton && ((AbstractButton)src).getModel() instanceof JToggleButton.ToggleButtonModel)
			setSelected(((AbstractButton)src).isSelected());//toggle buttons already hold the new state
		else
			setSelected(!isSelected());
	}
}
