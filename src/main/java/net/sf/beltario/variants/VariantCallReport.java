package net.sf.beltario.variants;

/**
 * Read depth of each allele of a call, in the order of the site's alleles.
 */
public class VariantCallReport {
	private String[] alleles;
	private int[] counts;

	public VariantCallReport(String[] alleles, int[] counts) {
		this.alleles = alleles;
		this.counts = counts;
	}

	/**
	 * Returns the depth of the allele, or 0 for an allele this report does not list.
	 */
	public int getCount(String allele) {
		// Stops at the shorter array, so an allele without a depth reads 0; the first matching
		// allele wins.
		for(int i = 0; i < alleles.length && i < counts.length; i++) {
			if(alleles[i].equals(allele)) return counts[i];
		}
		return 0;
	}
}
