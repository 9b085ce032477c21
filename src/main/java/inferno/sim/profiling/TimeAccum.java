package inferno.sim.profiling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Class for tracking hierarchical code running time.
 */
public class TimeAccum implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * One accumulator per function name, created on the first begin. It is shared by all callers
	 * using that name.
	 */
	private Map<String, ThreadAccum> d_accums = new Hashtable<String, ThreadAccum>();
	
	/**
	 * Begin timing the given function.
	 * 
	 * @param func	Function name to begin timing.
	 */
	public synchronized void begin(String func) {
		ThreadAccum accum = d_accums.get(func);
		if(accum == null) {
			accum = new ThreadAccum();
			d_accums.put(func, accum);
		}
		
		// Nested begins on the same name are counted, but only the outermost one starts the clock.
		accum.begin();
	}
	
	/**
	 * Stop timing the given function and add it to the running time.
	 * 
	 * @param func	Function name.
	 */
	public synchronized void end(String func) {
		ThreadAccum accum = d_accums.get(func);
		// end for a name that was never begun, or was cleared, is ignored.
		if(accum == null) return;
		
		accum.end();
	}
	
	/**
	 * Get number of counts for this name.
	 */
	public synchronized long getCount(String func) {
		ThreadAccum accum = d_accums.get(func);
		if(accum == null) return 0;
		
		return accum.count;
	}
	
	/**
	 * Get time in seconds that the given function has taken (as of the time
	 * when called).
	 * 
	 * @param func	Function name.
	 */
	public synchronized double getTime(String func) {
		ThreadAccum accum = d_accums.get(func);
		if(accum == null) return 0;
		
		return accum.getTime();
	}
	
	/**
	 * Get rid of data for these functions.
	 */
	public synchronized void clear(String... functions) {
		for(String func : functions) {
			// A name that is still being timed loses its running state, and its later end is
			// ignored.
			d_accums.remove(func);
		}
	}
	
	/**
	 * Print the times for all functions, along with the total,
	 * sorted in order of decreasing time.
	 */
	public synchronized void printSummary(PrintStream out, String totalHeader, String... funcs) {
		// With no names given, every recorded name except totalHeader is printed.
		if(funcs.length == 0) {
			/* Get list of functions to print. */
			List<String> func_list = new ArrayList<String>(Math.max(0, d_accums.size()-1));
			for(String func : d_accums.keySet()) {
				if(!func.equals(totalHeader)) func_list.add(func);
			}
			funcs = func_list.toArray(new String[func_list.size()]);
		}

		/* Now we have a list of functions. */
		double total_time = getTime(totalHeader);
		long total_count = getCount(totalHeader);
		
		/* Determine the width of the function column. */
		int func_width = 0;
		for(String func : funcs) {
			int width = func.length();
			if(width > func_width) func_width = width;
		}
		if(totalHeader.length() > func_width) func_width = totalHeader.length();
		// The column fits the longest name, totalHeader and the header label. For example, names
		// "a" and "tick" with total "all" give a width of 8.
		func_width = Math.max(func_width, "FUNCTION".length());
		
		/* Print the function header. */
		String strFmt = "%-" + func_width + "s";
		String dashes = "";
		for(int i=0; i<func_width; ++i) dashes += '-'; 
		out.printf(strFmt + "  RUN TIME      PERCENT     COUNT     %n", "FUNCTION");
		out.printf(dashes + "  ------------  ----------  ----------%n");
		
		/* Sort functions in decreasing order of run time. */
		Arrays.sort(funcs, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				double a_time = getTime(a);
				double b_time = getTime(b);
				return Double.compare(b_time, a_time);
			}
		});
		
		/* Print all functions and their respective times. */
		for(String func : funcs) {
			double func_time = getTime(func);
			long func_count = getCount(func);
			// Percentages are relative to totalHeader's time. If that is zero, they print as NaN
			// or Infinity.
			out.printf(strFmt + "  %10.3f s  (%6.2f %%)  %10d%n", 
					func, func_time, func_time/total_time*100, func_count);
		}
		out.printf(dashes + "  ------------  ----------  ----------%n");
		out.printf(strFmt + "  %10.3f s  (%6.2f %%)  %10d%n", 
				totalHeader, total_time, total_time/total_time*100, total_count);
	}
	
	private static class ThreadAccum implements Serializable {
		static final long serialVersionUID = 1L;
		
		/**
		 * -1 means not running. The field is transient because nanoTime values have no meaning in
		 * another JVM.
		 */
		private transient long beginTicks = -1;
		/**
		 * entrance is the nesting depth. For example, begin, begin, end, end gives a count of 2
		 * and the time from the first begin to the last end.
		 */
		private long entrance = 0;
		private long totalTicks = 0;
		private long count = 0;
		
		public void begin() {
			if(entrance++ == 0) {
				assert beginTicks == -1;
				beginTicks = System.nanoTime();
			}
			++count;
		}
		
		public void end() {
			if(--entrance == 0) {
				long end_ticks = System.nanoTime();
				totalTicks += (end_ticks - beginTicks);
				beginTicks = -1;
			}
		}
		
		public boolean isRunning() {
			return entrance > 0;
		}
		
		public double getTime() {
			long totalTicks = this.totalTicks;
			if(isRunning()) {
				totalTicks += (System.nanoTime() - beginTicks);
			}
			// Nanoseconds to seconds, so 1,500,000,000 ticks gives 1.5 s.
			return totalTicks * 1.0E-9;
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			/* If the task is running, then "collapse" its ticks into total.
			 * After serialization, begin again... */
			if(isRunning()) {
				long current_ticks = System.nanoTime();
				totalTicks += (current_ticks - beginTicks);
				beginTicks = current_ticks;
			}
			
			out.defaultWriteObject();
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			
			// A running entry restarts its clock on load. Time between writing and reading is not
			// counted.
			if(isRunning()) beginTicks = System.nanoTime();
			else beginTicks = -1;
		}
	}
}
