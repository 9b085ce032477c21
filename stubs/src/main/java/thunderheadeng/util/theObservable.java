/* Stand-in for thunderheadeng.util.theObservable (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.util.Observable;

/** An Observable that notifies its observers only when it has been marked changed. */
@SuppressWarnings("deprecation")
public class theObservable extends Observable {
	public theObservable() {
	}

	/** Notifies the observers with arg if {@link #setChanged()} was called since the last notification. */
	public void tryFireNotification(Object arg) {
		if (hasChanged()) {
			notifyObservers(arg);
		}
	}
}
