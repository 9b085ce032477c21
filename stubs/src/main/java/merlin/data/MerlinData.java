/* Stand-in for merlin.data.MerlinData (the Pathfinder editor is not available): written from the callers in inferno.*. */
package merlin.data;

import inferno.data2.Camera;
import inferno.data2.MeshBuilder;
import inferno.data2.ai.IGoal;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The editor's model. The stand-in holds the model text read from a .pth file (the simulator's
 * .txt format) and the KB and Param parsed from it. The KB is handed back NOT initialised:
 * the caller runs {@code kb.init()} itself.
 */
public class MerlinData {
	private String d_text;
	private KB d_kb;
	private Param d_param;

	/** @param flag not given a meaning by the callers; the stand-in ignores it */
	public MerlinData(boolean flag) {
	}

	/** Parses the model text (see merlin.io.MerlinOIS.readModel()). */
	public void loadFrom(String text) throws IOException {
		PthParser parser = new PthParser(text);
		try {
			parser.run();
		}
		catch (Exception e) {
			throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine(), e);
		}
		d_text = text;
		d_kb = parser.getKB();
		d_param = parser.getParam();
	}

	public String getText() {
		return d_text;
	}

	/** The parsed KB, not initialised; null before {@link #loadFrom}. */
	public KB getKB() {
		return d_kb;
	}

	/** The parsed KB's Param; null before {@link #loadFrom}. */
	public Param getParam() {
		return d_param;
	}

	/**
	 * SimpleParser ends with {@code kb.init()}, which creates the occupant and camera agents;
	 * the .pth path runs init itself afterwards, so this parser lets SimpleParser finish with no
	 * occupants and no cameras, then adds them the way SimpleParser does. The later init then
	 * creates each agent once (the rest of init gives the same result when run again).
	 */
	private static class PthParser extends SimpleParser {
		PthParser(String text) {
			super(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		}

		@Override
		public void finishParsing(MeshBuilder nmb, List<List<IGoal>> profiles, List<String> edgeLines,
				List<String> occLines, List<String> profLines, List<String> eventLines) throws IOException {
			List<Camera> cams = new ArrayList<Camera>(getKB().getCameras());
			getKB().getCameras().clear();
			super.finishParsing(nmb, profiles, edgeLines, new ArrayList<String>(), profLines, eventLines);
			getKB().getCameras().addAll(cams);

			Random occSeed = new Random(0), occPri = new Random(0);
			OccAdder occAdder = new OccAdder(getKB().getMesh());
			for (String occLine : occLines) {
				if (parseOcc(occLine, occAdder, occSeed, occPri, profiles) == null) {
					System.err.println("Invalid occupant specified: " + occLine);
				}
			}
			occAdder.finish(getKB());
		}
	}
}
