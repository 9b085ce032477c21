/*
 * Reads timing figures for each agent (exit time, active time, total slow time and longest
 * continuous slow time) and summarizes them across every agent kb has ever held. Each get…Stats
 * method wraps the matching per-agent getter in a ValueFunction and passes it to
 * QuantityStats.getStats, which returns count, minimum, maximum, mean and standard deviation.
 */
package inferno.sim;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

public class OccStats implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public Collection<OccAgent> getAllAgentsEver(KB kb) {
		// Returns a sorted copy, so callers get an order by occupant id and kb's own collection is
		// left unchanged.
		List<OccAgent> agents = new ArrayList<>(kb.getAllAgentsEver());
		Collections.sort(agents, new Comparator<OccAgent>() {
			@Override
			public int compare(OccAgent agent, OccAgent agent1) {
				return Integer.compare(agent.getOcc().id, agent1.getOcc().id);				
			}
		});
		
		return agents;
	}
	
	public double getExitTime(OccAgent oa) {
		return oa.getOcc().tFinished;
	}
	
	public QuantityStats getExitTimeStats(KB kb) {
		ValueFunction<OccAgent> fn = new ValueFunction<OccAgent>() {
			@Override
			public double getValue(OccAgent obj) {
				return getExitTime(obj);
			}
		};
		return QuantityStats.getStats(kb.getAllAgentsEver(), fn);
	}
	
	public double getSlowTimeTotal(OccAgent oa) {
		return oa.getStats().tSlowTotal;
	}
	
	public QuantityStats getSlowTimeTotalStats(KB kb) {
		ValueFunction<OccAgent> fn = new ValueFunction<OccAgent>() {
			@Override
			public double getValue(OccAgent obj) {
				return getSlowTimeTotal(obj);
			}
		};
		return QuantityStats.getStats(kb.getAllAgentsEver(), fn);
	}
	
	public double getSlowTimeMc(OccAgent oa) { // mc is max continuous
		return oa.getStats().tSlowMaxContinuous;
	}
	
	public QuantityStats getSlowTimeMcStats(KB kb) { // mc is max continuous
		ValueFunction<OccAgent> fn = new ValueFunction<OccAgent>() {
			@Override
			public double getValue(OccAgent obj) {
				return getSlowTimeMc(obj);
			}
		};
		return QuantityStats.getStats(kb.getAllAgentsEver(), fn);
	}
	
	public double getActiveTime(OccAgent oa) {
		return oa.getStats().tActive;
	}
	
	public static class PerAgentData implements Serializable {
		private static final long serialVersionUID = 1L;
		
		// Active time spent and slow time
		public double tActive = 0;
		
		/**
		 * These fields start at zero and are read back through the getters above.
		 */
		public double tSlowTotal = 0;
		
		public double tSlowMaxContinuous = 0;
		/**
		 * The current run and prevStepWasSlow are working state used to build the totals across
		 * steps, not results to report.
		 */
		public double tSlowMaxContinuousCurrent = 0;
		
		// Misc data needed for accumulating values in parts
		public boolean prevStepWasSlow = false;
		
	}
	
	public interface ValueFunction<T> {
		public double getValue(T obj);
	}
	
	public static class QuantityStats {
		public final int n;
		public final double min;
		public final double max;
		public final double avg;
		public final double stddev;
		public QuantityStats(int n, double min, double max, double avg, double stddev) {
			this.n = n;
			this.min = min;
			this.max = max;
			this.avg = avg;
			this.stddev = stddev;
		}
		public static <T> QuantityStats getStats(Collection<T> objects, ValueFunction<T> fn) {
			Deque<Double> values = new ArrayDeque<>();
			for(T obj:objects) {
				double value = fn.getValue(obj);
				// NaN and infinite values are skipped, so n counts only the finite values that
				// went into the figures.
				if (Double.isNaN(value) || Double.isInfinite(value)) continue;
				values.add(value);
			}
			if (values.isEmpty()) {
				// With no finite values, every field is 0 rather than the MAX_VALUE starting
				// points below.
				return new QuantityStats(0, 0, 0, 0, 0);
			}
			final int n = values.size();
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			double sum = 0;
			for(double v:values){
				min = Math.min(min, v);
				max = Math.max(max, v);
				sum += v;
			}
			final double avg = sum / n;
			double stddevPre = 0;
			for(double v:values){
				// Dividing by n gives the population deviation: values 1 and 3 give avg 2 and
				// stddev sqrt((1+1)/2) = 1.
				stddevPre += ((v-avg)*(v-avg))/n;
			}
			double stddev = Math.sqrt(stddevPre);
			return new QuantityStats(n, min, max, avg, stddev);
		}
	}
}
