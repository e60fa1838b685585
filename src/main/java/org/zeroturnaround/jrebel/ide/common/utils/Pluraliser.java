package org.zeroturnaround.jrebel.ide.common.utils;

public class Pluraliser {

	private Pluraliser() {
		// prevent instantiating
	}

	/**
	 * Naive and stupid method to pluralise a word.
	 * For current use cases, this makes no difference what word is there to pluralize.
	 * 
	 * @return plural form of word
	 */
	public static String pluralise(String word) {
		return word + "s";
	}
	
	/**
	 * A variant of {@link #pluralise(String)} that keeps the word singular for exactly one occurrence.
	 */
	public static String pluralise(String word, int nrOccurrences) {
		if (nrOccurrences == 1) {
			return word;
		} else {
			return pluralise(word);
		}
	}
}
