package inferno.sim;

public interface IAgent
{
	public boolean init(KB kb, Param P);
	
	/** This allows agents to calculate information
	 * they need without modifying the kb, as they
	 * may not be updated in order.
	 */
	public void preMove(KB kb, Param P, double dt);
	public void update(KB kb, Param P, double dt);
	
	public boolean isDone();
}
