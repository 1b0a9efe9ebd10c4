/*
 * Carries one site's input row and, once saveResults writes, its results. The input fields are
 * sequence name, position, alleles and read counts. The results are three joint log10 values, a
 * signed posterior and the phenotype alpha they came from.
 */
package edu.draleto.hmmSegregants;

public class HMMVariant {

	private String seqName;
	private int position;
	private String referenceAllele;
	private String alternativeAllele;
	/**
	 * loadModels and buildState rescale only local copies, so these keep the values read from the
	 * file.
	 */
	private int totalCount;
	private int alternativeCount;
	/**
	 * Forward + backward + emission log10 values of the parent-1, parent-2 and background states.
	 */
	private double logPosteriorP1;
	private double logPosteriorP2;
	private double logPosteriorB;
	/**
	 * Positive for parent 1, negative for parent 2; stays 0.0 until saveResults writes.
	 */
	private double posteriorProbability = 0.0;
	/**
	 * saveResults treats 0.0 as "not written yet", so a variant's first result is always stored.
	 */
	private double alpha = 0.0;
	
	public HMMVariant(String seqName, int position, String referenceAllele, String alternativeAllele, int totalCount, int alternativeCount) {
		this.seqName = seqName;
		this.position = position;
		this.referenceAllele = referenceAllele;
		this.alternativeAllele = alternativeAllele;
		this.totalCount = totalCount;
		this.alternativeCount = alternativeCount;
	}
	
	public String getSeqName() {
		return seqName;
	}

	public void setSeqName(String seqName) {
		this.seqName = seqName;
	}

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public String getReferenceAllele() {
		return referenceAllele;
	}

	public void setReferenceAllele(String referenceAllele) {
		this.referenceAllele = referenceAllele;
	}

	public String getAlternativeAllele() {
		return alternativeAllele;
	}

	public void setAlternativeAllele(String alternativeAllele) {
		this.alternativeAllele = alternativeAllele;
	}

	public int getTotalCount() {
		return totalCount;
	}
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
	public int getAlternativeCount() {
		return alternativeCount;
	}
	public void setAlternativeCount(int alternativeCount) {
		this.alternativeCount = alternativeCount;
	}

	public double getLogPosteriorP1() {
		return logPosteriorP1;
	}

	public void setLogPosteriorP1(double logPosteriorP1) {
		this.logPosteriorP1 = logPosteriorP1;
	}

	public double getLogPosteriorP2() {
		return logPosteriorP2;
	}

	public void setLogPosteriorP2(double logPosteriorP2) {
		this.logPosteriorP2 = logPosteriorP2;
	}

	public double getLogPosteriorB() {
		return logPosteriorB;
	}

	public void setLogPosteriorB(double logPosteriorB) {
		this.logPosteriorB = logPosteriorB;
	}

	public double getPosteriorProbability() {
		return posteriorProbability;
	}

	public void setPosteriorProbability(double posteriorProbability) {
		this.posteriorProbability = posteriorProbability;
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double alpha) {
		this.alpha = alpha;
	}
	
}
