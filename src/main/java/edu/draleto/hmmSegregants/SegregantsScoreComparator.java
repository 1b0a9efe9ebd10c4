package edu.draleto.hmmSegregants;

import java.util.Comparator;

/**
 * Orders segregant scores from lowest to highest.
 */
class SegregantsScoreComparator implements Comparator<SegregantScore> {
	
	@Override
	public int compare(SegregantScore s0, SegregantScore s1) {
		// Double.compare orders NaN above every number and -0.0 below 0.0.
		return Double.compare(s0.getScore(), s1.getScore());
	}
	
}
