package net.sf.beltario.variants;

/**
 * A variant site of a VCF row: sequence, first position and alleles, the reference first.
 */
public class GenomicVariant {
	private String sequenceName;
	private int first;
	private String[] alleles;

	public GenomicVariant(String sequenceName, int first, String[] alleles) {
		this.sequenceName = sequenceName;
		this.first = first;
		this.alleles = alleles;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public int getFirst() {
		return first;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an empty allele array.
	 */
	public String getReference() {
		return alleles[0];
	}

	public String[] getAlleles() {
		return alleles;
	}

	public boolean isBiallelic() {
		// The count includes the reference, so exactly one alternative allele makes it biallelic.
		return alleles.length == 2;
	}
}
