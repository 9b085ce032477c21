/*
 * Writes one comma-separated summary row for each occupant agent kb has ever held. open creates
 * the stream at the configured cumulative path, writeHeader writes the column titles, writeData
 * writes the rows and close ends the stream.
 */
package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Writes occupant data that is summarized or accumulated over agent times for each person
 */
public class OccDataCumulativeWriter {
	public static PrintStream open(Param param) {
		return Output.openTxtStream(new SerializedOutputStream(param.out_occ_cumulative));
	}
	
	public static void close(PrintStream out) {
		Output.close(out);
	}
	
	public static void writeHeader(PrintStream out) {
		out.printf("%6s, %9s, %9s, %9s, %9s, %9s%n",
				"id", "name", "exit time(s)", "active time(s)", "jam time total(s)", "jam time max continuous(s)");
		out.flush();
	}
	
	/**
	 * NaN becomes blankStr, so a value that is not a number leaves an empty column; other values
	 * use the English locale, so the decimal separator is a dot.
	 */
	private static String strFormatValue(String formatStr, String blankStr, double value) {
		return Double.isNaN(value) ? blankStr : String.format(Locale.ENGLISH, formatStr, value);
	}
	
	public static void writeData(PrintStream out, KB kb, OccStats stats) {
		String nully = " ";
		// Rows come out ordered by occupant id, because getAllAgentsEver sorts them.
		for(OccAgent oa:stats.getAllAgentsEver(kb)) {
			String name = "\"" + oa.getOcc().name + "\"";
			
			out.printf("%06d, %9s, %9s, %9s, %9s, %9s%n",
					oa.getId(),
					name,
					strFormatValue("%.3f", nully, stats.getExitTime(oa)),
					strFormatValue("%.3f", nully, stats.getActiveTime(oa)),
					strFormatValue("%.3f", nully, stats.getSlowTimeTotal(oa)),
					strFormatValue("%.3f", nully, stats.getSlowTimeMc(oa)));
		}
		out.flush();
	}
}
