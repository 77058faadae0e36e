package IsletJ.util;

import IsletJ.Parameters;
import IsletJ.StrDefs;

import ij.IJ;

import java.io.File;

/** Checks a chosen classifier file. */
public class ClassifierFile {

	/**
	 * @param file the chosen file
	 * @return its path when accepted, "" when rejected
	 */
	public static String checkFile(File file) {
		// reading a classifier: only an existing file will do
		if (!Parameters.classifierOwriteCheck)
			return file.isFile() ? file.getPath() : "";
		if (file.exists()) {
			if (!IJ.showMessageWithCancel(StrDefs.TRAINING, StrDefs.OVERWRITE + file.getPath()))
				return "";
			Parameters.classifierConfirmed = true;
		}
		return file.getPath();
	}
}
