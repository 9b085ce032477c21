package inferno.sim;

import merlin.Intl;

/**
 * A class for providing intl support for strings as used in classes that handle
 * file output representation.
 */
public class WriterIntl {

	/**
	 * Simple function that takes in a header string and returns a ColHeader. This class
	 * is used so that enum lists can retain both the string that will be written out and
	 * the translated string without having to provide a separate phrase for translation
	 * matching.
	 */
	public static ColHeader intl(String str) {
		return new ColHeader(str);
	}
	
	/**
	 * Helper data class containing a string for a file containing a column header,
	 * & a holder of the localized version of that header.
	 */
	public static class ColHeader {
		public final String fileStr; 
		public final String intlStr; 
		
		public ColHeader(String fileStr) {
			this.fileStr = fileStr;
			// Translated once at construction. fileStr is kept unchanged for file output.
			intlStr = Intl.intl(fileStr);
		}
		/**
		 * Returning the untranslated string keeps headers in written files independent of the
		 * locale.
		 */
		@Override public String toString() {return fileStr;}
	}

}
