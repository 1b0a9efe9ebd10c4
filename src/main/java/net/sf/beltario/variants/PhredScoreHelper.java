package net.sf.beltario.variants;

public class PhredScoreHelper {

	/**
	 * Returns -10 log10(errorProbability) rounded, at most 255, so that an error probability of 0
	 * gives 255.
	 */
	public static short calculatePhredScore(double errorProbability) {
		// An error probability of 0.001 gives 30; probabilities above 1 give negative scores.
		return (short)Math.min(255, Math.round(-10.0*Math.log10(errorProbability)));
	}
}
