package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Vector3d;

/**
 * Inverse steering cost calculator at each occupant's current configuration.  
 *
 */
public interface ICostCalc {

	void init(KB kb, OccInfo oi, SeekInfo si, Senses senses);
	
	double getOccSensingRadius(KB kb, OccAgent oa);
	
	/**
	 * @return desirability in range [0,1], and the new max velocity
	 */
	double[] getCost(KB kb, OccAgent oa, Senses senses, SeekInfo si, Vector3d dir);

}
