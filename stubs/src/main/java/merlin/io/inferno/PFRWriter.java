/* Stand-in for merlin.io.inferno.PFRWriter (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.io.inferno;

import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;

/** Writes the results index of a run. */
public class PFRWriter {
	/**
	 * Writes {@code <outDir>/<fileName>.pfr}: the paths of the output files of param
	 * (Param.getOuputFiles(), without the results index field out_results), one a line.
	 */
	public static void createResultsFiles(MerlinData model, File outDir, String fileName, InfernoUtil.KBInfo kbInfo,
			Param param) throws IOException {
		File results = param.out_results != null ? new File(param.out_results) : null;
		try (PrintWriter out = new PrintWriter(new File(outDir, fileName + ".pfr"), StandardCharsets.UTF_8)) {
			for (File f : param.getOuputFiles()) {
				if (!f.equals(results)) {
					out.println(f.getPath());
				}
			}
			if (out.checkError()) {
				throw new IOException("could not write " + fileName + ".pfr");
			}
		}
	}
}
