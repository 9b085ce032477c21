/*
 * Parameter presets that overwrite five KB parameters in place. SFPE turns off inertia, reactive
 * steering and collisions and derives door flow from density. The two steering modes turn those
 * three on and turn density-based door flow off, and they differ only in the flow rate cap.
 * toString supplies each preset's label.
 */
package inferno.test;

import inferno.sim.KB;

public class Tweaks {

	public static interface ITweak {
		public abstract void tweak(KB kb);
	}
	
	public static ITweak SFPE_MODE = new SfpeMode();
	private static class SfpeMode implements ITweak {
		public void tweak(KB kb) {
			kb.getParams().inertia = false;
			kb.getParams().reactive_steering = false;
			kb.getParams().handle_collisions = false;
			kb.getParams().door_flow_from_density = true;
			kb.getParams().specific_flowrate_max = 1.32;
		}
		
		public String toString() {
			return "SFPE";
		}
	}
	
	public static ITweak STEERING_MODE = new SteeringMode();
	public static ITweak STEERING_PLUS_MODE = new SteeringPlusMode();

	private static class SteeringMode implements ITweak {
		public void tweak(KB kb) {
			kb.getParams().inertia = true;
			kb.getParams().reactive_steering = true;
			kb.getParams().handle_collisions = true;
			kb.getParams().door_flow_from_density = false;
			// Positive infinity leaves the specific flow rate with no upper bound. The plus mode
			// below caps it at 1.32 instead.
			kb.getParams().specific_flowrate_max = Double.POSITIVE_INFINITY;
		}
		
		public String toString() {
			return "STEERING";
		}
	}
	
	private static class SteeringPlusMode implements ITweak {
		public void tweak(KB kb) {
			kb.getParams().inertia = true;
			kb.getParams().reactive_steering = true;
			kb.getParams().handle_collisions = true;
			kb.getParams().door_flow_from_density = false;
			kb.getParams().specific_flowrate_max = 1.32;
		}
		
		public String toString() {
			return "STEERING-FSMAX";
		}
	}

}
