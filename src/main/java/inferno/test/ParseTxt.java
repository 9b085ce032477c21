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
			final List<List<IGoal>> namedGoals, final List<String> unnamedGoals1,
			final List<String> unnamedGoals2, final List<String> unnamedGoals3,
			final List<String> unnamedGoals4) throws IOException {
		
		try {
			
			if (d_tweaks != null) {
				d_tweaks.tweak(getKB());
			}
			
			super.finishParsing(mb, namedGoals, unnamedGoals1,
	                unnamedGoals2, unnamedGoals3, unnamedGoals4);
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			throw e;
		}
	}


}
