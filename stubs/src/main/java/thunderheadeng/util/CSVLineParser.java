/* Stand-in for thunderheadeng.util.CSVLineParser (the maker's library is not available): written from the callers in inferno.*. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens. Every character of {@code delims} separates tokens; runs of delimiters
 * make no empty tokens. {@code quotes} lists quote characters as open/close pairs, e.g. "()"; a last
 * unpaired character (e.g. "\"") closes itself. Text inside quotes (nested pairs included) belongs to
 * the current token, delimiters and all, with the outer quote characters removed; "" gives an empty token.
 */
public final class CSVLineParser {
	private CSVLineParser() {
	}

	public static List<String> parse(String line, String delims, String quotes) {
		return parse(line, delims, quotes, null);
	}

	/** As {@link #parse(String, String, String)}; bit i of quotedOut is set when token i had quoted text. */
	public static List<String> parse(String line, String delims, String quotes, BitSet quotedOut) {
		if (quotedOut != null) {
			quotedOut.clear();
		}
		List<String> tokens = new ArrayList<String>();
		StringBuilder tok = new StringBuilder();
		boolean inToken = false;
		boolean quoted = false;
		int i = 0;
		int n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			int q = openIndex(quotes, c);
			if (q >= 0) {
				char open = c;
				char close = q + 1 < quotes.length() ? quotes.charAt(q + 1) : c;
				int depth = 1;
				i++;
				while (i < n) {
					char d = line.charAt(i);
					if (d == close) {
						depth--;
						if (depth == 0) {
							break;
						}
					} else if (d == open) {
						depth++;
					}
					tok.append(d);
					i++;
				}
				i++; // past the closing quote (or the end of an unterminated one)
				inToken = true;
				quoted = true;
			} else if (delims.indexOf(c) >= 0) {
				if (inToken) {
					if (quoted && quotedOut != null) {
						quotedOut.set(tokens.size());
					}
					tokens.add(tok.toString());
					tok.setLength(0);
					inToken = false;
					quoted = false;
				}
				i++;
			} else {
				tok.append(c);
				inToken = true;
				i++;
			}
		}
		if (inToken) {
			if (quoted && quotedOut != null) {
				quotedOut.set(tokens.size());
			}
			tokens.add(tok.toString());
		}
		return tokens;
	}

	/** The index in quotes of c as an opening quote, or -1. */
	private static int openIndex(String quotes, char c) {
		for (int i = 0; i < quotes.length(); i += 2) {
			if (quotes.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}
}
