/*
 * Writes a time series for a single occupant, one row for each writeFrame call, to a file of its
 * own. The path comes from the configured pattern with {id} replaced. The writer serializes
 * together with its stream, but the print stream is transient, so open must run again after
 * deserialization before any header or frame is written.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.ai.IIdleGoal;
import inferno.io.SerializedOutputStream;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Writes individual occupant data that is timestepable for each person
 */
public class OccDataWriter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private OccAgent d_oa;
	private SerializedOutputStream d_stream; // Stream is serializable
	private transient PrintStream d_out; // Output is not serializable
	
	public OccDataWriter(Param param, OccAgent oa) {
		d_oa = oa;
		d_out = null;
		String fname = param.out_occ_individual;
		// For id 7 and name Bob, {id} becomes 00007_Bob, so each occupant gets a distinct file.
		fname = fname.replace("{id}", String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name));
		d_stream = new SerializedOutputStream(fname);
	}
	
	public void open(Param param) {
		d_out = Output.openTxtStream(d_stream);
	}
	
	public void close() {
		Output.close(d_out);
	}
	
	public void writeHeader() {
		d_out.printf("%9s, %6s, %9s, %9s, %9s, %9s, %9s, %9s, %11s, %8s%n",
			"t(s)",
			"id",
			"name",
			"active",
			"x(m)",
			"y(m)",
			"z(m)",
			"v(m/s)",
			"distance(m)",
			"location"
		);
		d_out.flush();
	}
	
	private static String strFormatValue(String formatStr, String blankStr, double value) {
		return Double.isNaN(value) ? blankStr : String.format(Locale.ENGLISH, formatStr, value);
	}
	
	public void writeFrame(double t) {
		String name = "\"" + d_oa.getOcc().name + "\"";
		// Written as 0 when the AI core is an idle goal or the agent is done, and as 1 otherwise.
		String active = d_oa.getAiCore() instanceof IIdleGoal || d_oa.isDone() ? "0" : "1";
		ANode loc = d_oa.getOcc().curNode;
		// The column is left blank when the occupant is on no node; otherwise the node name is
		// quoted.
		String locName = loc == null ? " " : "\"" + loc.name + "\"";
		d_out.printf("%9s, %6d, %9s, %9s, %9s, %9s, %9s, %9s, %11s, %8s%n",
				strFormatValue("%.3f", " ", t),
				d_oa.getId(),
				name,
				active,
				strFormatValue("%.3f", " ", d_oa.getPos().x),
				strFormatValue("%.3f", " ", d_oa.getPos().y),
				strFormatValue("%.3f", " ", d_oa.getPos().z),
				strFormatValue("%.3f", " ", d_oa.getVel().length()),
				strFormatValue("%.3f", " ", d_oa.getOcc().totalDistanceMeters),
				locName
		);
		d_out.flush();
	}
}
