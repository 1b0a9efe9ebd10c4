package net.sf.beltario.variants;

/**
 * Compact per-call SNV record that keeps the base indices, genotype and quality as small
 * primitives; every field can be changed later through its setter.
 */
public class LightweightCalledSNV {
	private byte refBaseIdx;
	private byte altBaseIdx;
	private byte genotype;
	/**
	 * The only constructor always overwrites this 255 default with a value computed from the
	 * source call.
	 */
	private short quality = 255;
	
	/**
	 * Copies the reference and alternate base indices and the genotype unchanged from calledSNV,
	 * which must be non-null.
	 */
	public LightweightCalledSNV(final CalledSNV calledSNV) {
		this.refBaseIdx = calledSNV.getRefBaseDNAIndex();
		this.altBaseIdx = calledSNV.getAltBaseDNAIndex();
		this.genotype = calledSNV.getGenotype();
		// Phred-scaled probability that the called genotype is wrong
		this.quality = PhredScoreHelper.calculatePhredScore(1.0-calledSNV.getGenotypeProbability());
	}

	public byte getRefBaseIdx() {
		return refBaseIdx;
	}

	public void setRefBaseIdx(byte refBaseIdx) {
		this.refBaseIdx = refBaseIdx;
	}

	public byte getAltBaseIdx() {
		return altBaseIdx;
	}

	public void setAltBaseIdx(byte altBaseIdx) {
		this.altBaseIdx = altBaseIdx;
	}

	public byte getGenotype() {
		return genotype;
	}

	public void setGenotype(byte genotype) {
		this.genotype = genotype;
	}

	public short getQuality() {
		return quality;
	}

	/**
	 * Accepts any short value, with no check that it stays on the Phred scale the constructor
	 * uses.
	 */
	public void setQuality(short quality) {
		this.quality = quality;
	}
}
