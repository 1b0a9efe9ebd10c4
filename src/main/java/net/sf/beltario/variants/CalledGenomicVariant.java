package net.sf.beltario.variants;

/**
 * The call of one sample at a variant site: the allele indexes of its genotype, -1 for a missing
 * allele, and the read depth per allele when the file gives it.
 */
public class CalledGenomicVariant {
	private GenomicVariant variant;
	private int[] calledAlleles;
	private VariantCallReport callReport;

	public CalledGenomicVariant(GenomicVariant variant, int[] calledAlleles, VariantCallReport callReport) {
		this.variant = variant;
		this.calledAlleles = calledAlleles;
		this.callReport = callReport;
	}

	public String getSequenceName() {
		return variant.getSequenceName();
	}

	public int getFirst() {
		return variant.getFirst();
	}

	public String[] getAlleles() {
		return variant.getAlleles();
	}

	public boolean isHomozygousReference() {
		// Reading calledAlleles[0] is reached only after isHomozygous has rejected an empty array.
		return isHomozygous() && calledAlleles[0] == 0;
	}

	public boolean isHomozygous() {
		for(int allele : calledAlleles) {
			// A missing allele (-1) or any allele differing from the first makes the call not
			// homozygous.
			if(allele < 0 || allele != calledAlleles[0]) return false;
		}
		// An empty genotype is not homozygous.
		return calledAlleles.length > 0;
	}

	/**
	 * Returns null when the file gives no read depth for this call.
	 */
	public VariantCallReport getCallReport() {
		return callReport;
	}
}
