package net.sf.beltario.variants;

/**
 * A called single nucleotide variant: reference and alternative bases as their index in "ACGT",
 * the called genotype and its probability.
 */
public class CalledSNV {
	private byte refBaseDNAIndex;
	private byte altBaseDNAIndex;
	private byte genotype;
	private double genotypeProbability;

	/**
	 * Stores the values as given; nothing checks that the indexes lie within 0 to 3 or the
	 * probability within 0 to 1.
	 */
	public CalledSNV(byte refBaseDNAIndex, byte altBaseDNAIndex, byte genotype, double genotypeProbability) {
		this.refBaseDNAIndex = refBaseDNAIndex;
		this.altBaseDNAIndex = altBaseDNAIndex;
		this.genotype = genotype;
		this.genotypeProbability = genotypeProbability;
	}

	public byte getRefBaseDNAIndex() {
		return refBaseDNAIndex;
	}

	public byte getAltBaseDNAIndex() {
		return altBaseDNAIndex;
	}

	public byte getGenotype() {
		return genotype;
	}

	public double getGenotypeProbability() {
		return genotypeProbability;
	}
}
