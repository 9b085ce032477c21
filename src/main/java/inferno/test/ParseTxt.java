/*
 * A text parser that applies an optional tweak to the parser's KB at the start of finishParsing.
 * The tweak runs before the parent class handles the collected edge, occupant, profile and event
 * lines, so parameter changes are in place for that step.
 */
package inferno.test;

import inferno.data2.MeshBuilder;
import inferno.data2.ai.IGoal;
import inferno.parse2.SimpleParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ParseTxt extends SimpleParser {
	private Tweaks.ITweak d_tweaks;
	
	public ParseTxt(InputStream stream, Tweaks.ITweak tweaks) {
		super(stream);
		d_tweaks = tweaks;
	}

	@Override
	public void finishParsing(MeshBuilder mb,
			final List<List<IGoal>> profiles, final List<String> edgeLines,
			final List<String> occLines, final List<String> profLines,
			final List<String> eventLines) throws IOException {
		
		try {
			
			if (d_tweaks != null) {
				d_tweaks.tweak(getKB());
			}
			
			super.finishParsing(mb, profiles, edgeLines,
	                occLines, profLines, eventLines);
		}
		catch(NullPointerException e)
		{
			// Null-pointer failures are printed here and then rethrown unchanged to the caller.
			e.printStackTrace();
			throw e;
		}
	}


}
