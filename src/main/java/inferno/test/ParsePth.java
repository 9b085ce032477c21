/*
 * Loads a saved model file into a knowledge base for tests. MerlinOIS reads the file into a
 * MerlinData model, and InfernoUtil turns that model into a Param and a KB. An optional tweak then
 * changes the KB's parameters, and result files can be written before the KB is returned. Any
 * failure while reading yields null.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.io.MerlinOIS;
import merlin.io.inferno.PFRWriter;

public class ParsePth {
	
	public static KB load(String pthFn, File outDir, String outPrefix, boolean writePF, Tweaks.ITweak tweak) {
		
		// The parent folders of outDir/outPrefix are created so that a prefix containing
		// subfolders can still be written to.
		final File outDirPrefix = new File(outDir, outPrefix);
		final File outParentDir = outDirPrefix.getParentFile();
		if (outParentDir != null) {
			outParentDir.mkdirs();
		}
		
		MerlinOIS ois = null;
		FileInputStream fis = null;
		MerlinData model = new MerlinData(false);
		try {
			fis = new FileInputStream(pthFn);
			BufferedInputStream bis = new BufferedInputStream(fis);
			ois = new MerlinOIS(bis);
			model.loadFrom(ois.readModel());
		}
		catch(Throwable t) {
			t.printStackTrace();
			if (ois != null && ois.isNewer()) {
				return null;
			}
			return null;
		}
		finally {
			if (ois != null) {
				try {
					ois.close();
				}
				catch(Throwable t) {
					t.printStackTrace();
				}
			}
			else if (fis != null) {
				try {
					fis.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		final String fileName = InfernoUtil.rootFn(outPrefix);
		final Param param = InfernoUtil.mkInfernoParam(null, model, outDir, fileName, false);
		InfernoUtil.KBInfo kbInfo = InfernoUtil.mkInfernoKB(model, param, false, new ArrayList<>());
		// The tweak changes the KB's own parameters after InfernoUtil builds it and before any
		// result files are written.
		if (tweak != null) {
			tweak.tweak(kbInfo.kb);
		}
				
		if (writePF) {
			try {
				PFRWriter.createResultsFiles(model, outDir, fileName, kbInfo, param);
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		return kbInfo.kb;
	}

}
