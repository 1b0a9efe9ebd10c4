package edu.draleto.hmmSegregants;

/**
 * The phenotype score of one simulated segregant, kept with its index in the segregants array.
 */
public class SegregantScore {

	private int index;
	private double score;
	
	/**
	 * The index lets a score sorted among others lead back to its segregant.
	 */
	public SegregantScore(int index, double score) {
		this.index = index;
		this.score = score;
	}
	
	public int getIndex() {
		return index;
	}

	public double getScore() {
		return score;
	}
	
}
