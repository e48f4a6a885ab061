package com.solrevex.operator.preprocessing.ie.tokenizer.tools;

/**
 * Splits a text into sentences: a sentence ends with '.', '!' or '?' that is followed by white space
 * and an upper-case letter, a digit or a quote (or by the end of the text). The result holds one
 * sentence a line, lines separated by the system's line separator.
 */
public class SentenceSplitter {

	public String processString(String text) {
		String separator = System.getProperty("line.separator");
		StringBuilder out = new StringBuilder();
		StringBuilder sentence = new StringBuilder();
		String s = text.replaceAll("\\s+", " ").trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			sentence.append(c);
			if ((c == '.' || c == '!' || c == '?') && endsSentence(s, i)) {
				appendLine(out, sentence, separator);
			}
		}
		appendLine(out, sentence, separator);
		return out.toString();
	}

	private static boolean endsSentence(String s, int i) {
		if (i + 1 == s.length()) {
			return true;
		}
		if (s.charAt(i + 1) != ' ' || i + 2 >= s.length()) {
			return false;
		}
		char next = s.charAt(i + 2);
		return Character.isUpperCase(next) || Character.isDigit(next) || next == '"' || next == '\'';
	}

	private static void appendLine(StringBuilder out, StringBuilder sentence, String separator) {
		String line = sentence.toString().trim();
		sentence.setLength(0);
		if (line.isEmpty()) {
			return;
		}
		if (out.length() > 0) {
			out.append(separator);
		}
		out.append(line);
	}
}
