package edu.draleto.hmmSegregants;

/**
 * The alpha and beta parameters of a beta distribution.
 */
public class BetaParameter {

	private double alpha;
	private double beta;
	
	/**
	 * Stores the values as given; nothing checks that they are positive.
	 */
	public BetaParameter(double alpha, double beta) {
		this.alpha = alpha;
		this.beta = beta;
	}
	
	public double getAlpha() {
		return alpha;
	}

	public double getBeta() {
		return beta;
	}
	
}
