/*
 * Holds one hidden state at one site: a log10 emission fixed by buildState, plus forward and
 * backward log10 values filled in later by the passes in HMMSegregants.
 */
package edu.draleto.hmmSegregants;

public class HMMState {

	private HMMVariant variant;
	private double emissionLogProb;
	private double forwardLogProb;
	private double backwardLogProb;
	
	public HMMState(HMMVariant variant, double emissionLogProb) {
		this.variant = variant;
		this.emissionLogProb = emissionLogProb;
	}
	
	public HMMVariant getVariant() {
		return variant;
	}
	public void setVariant(HMMVariant variant) {
		this.variant = variant;
	}
	public double getEmissionLogProb() {
		return emissionLogProb;
	}

	public void setEmissionLogProb(double emissionLogProb) {
		this.emissionLogProb = emissionLogProb;
	}

	public double getForwardLogProb() {
		return forwardLogProb;
	}

	public void setForwardLogProb(double forwardLogProb) {
		this.forwardLogProb = forwardLogProb;
	}

	public double getBackwardLogProb() {
		return backwardLogProb;
	}

	public void setBackwardLogProb(double backwardLogProb) {
		this.backwardLogProb = backwardLogProb;
	}
	
	/**
	 * Reads through to the variant, so it needs a non-null variant.
	 */
	public int getPosition() {
		return variant.getPosition();
	}

}
