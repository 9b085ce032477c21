/*
 * Holds one shared constant, DTMOD_INIT, with the value zero.
 */
package inferno.sim;

public class DTUtil {
	
	public static final double DTMOD_INIT = 0.0;

}
