/* Stand-in for merlin.actions.InfernoUtil (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.actions;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.util.List;

import merlin.data.MerlinData;

/** Turns the editor's model into the simulator's Param and KB. */
public class InfernoUtil {
	/** The KB made from a model. */
	public static class KBInfo {
		public KB kb;

		public KBInfo(KB kb) {
			this.kb = kb;
		}
	}

	/** The file name without its extension (any directories kept): "a/b.pth" -> "a/b". */
	public static String rootFn(String fn) {
		int dot = fn.lastIndexOf('.');
		int sep = Math.max(fn.lastIndexOf('/'), fn.lastIndexOf(File.separatorChar));
		return dot > sep + 1 ? fn.substring(0, dot) : fn;
	}

	/**
	 * The model's Param with the output files set in outDir under fileName, as TestSim does for a .txt model.
	 * @param context ignored by the stand-in (callers pass null)
	 * @param flag ignored by the stand-in
	 */
	public static Param mkInfernoParam(Object context, MerlinData model, File outDir, String fileName, boolean flag) {
		Param params = model.getParam();
		if (params == null) {
			throw new IllegalStateException("model not loaded");
		}
		params.set("out_occ_time_history", new File(outDir, fileName + ".pfd").getAbsolutePath());
		params.set("out_geom_time_history", new File(outDir, fileName + ".pfg").getAbsolutePath());
		params.set("out_clear_times", null);
		params.set("out_room_usage", new File(outDir, fileName + "_rooms.csv").getAbsolutePath());
		params.set("out_door_usage", new File(outDir, fileName + "_doors.csv").getAbsolutePath());
		params.set("out_summary", new File(outDir, fileName + "_summary.txt").getAbsolutePath());
		params.set("out_performance", new File(outDir, fileName + "_performance.txt").getAbsolutePath());
		params.set("out_snapshot_base", new File(outDir, fileName).getAbsolutePath());
		return params;
	}

	/**
	 * The model's KB, not initialised (the caller runs {@code kb.init()}).
	 * @param param must be the Param {@link #mkInfernoParam} returned for this model (the KB's own)
	 * @param flag ignored by the stand-in
	 * @param messages ignored by the stand-in
	 */
	public static KBInfo mkInfernoKB(MerlinData model, Param param, boolean flag, List<?> messages) {
		KB kb = model.getKB();
		if (kb == null) {
			throw new IllegalStateException("model not loaded");
		}
		if (kb.getParams() != param) {
			throw new IllegalArgumentException("param is not the model's Param (use mkInfernoParam)");
		}
		return new KBInfo(kb);
	}
}
