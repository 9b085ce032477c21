/* Stand-in for thunderheadeng.gui.guiIntField (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.gui;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/** A text field holding an integer. The value changes only through a successful {@link #validateData}. */
@SuppressWarnings("serial")
public class guiIntField extends JTextField {
	private Integer d_value;

	public guiIntField(int value) {
		super(Integer.toString(value), 6);
		d_value = value;
	}

	/**
	 * Parses the text. On success the value is taken and true returned; otherwise false is returned,
	 * with an error message when showError is set and the text put back to the last value when revert is set.
	 */
	public boolean validateData(boolean showError, boolean revert) {
		try {
			d_value = Integer.valueOf(getText().trim());
			return true;
		} catch (NumberFormatException e) {
			if (showError)
				JOptionPane.showMessageDialog(this, "Not a whole number: " + getText(), "Invalid value", JOptionPane.ERROR_MESSAGE);
			if (revert)
				setText(d_value.toString());
			return false;
		}
	}

	/** The last valid value (an Integer). */
	public Object getValue() {
		return d_value;
	}
}
