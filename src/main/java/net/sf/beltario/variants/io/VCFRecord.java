package net.sf.beltario.variants.io;

import java.util.List;

import net.sf.beltario.variants.CalledGenomicVariant;
import net.sf.beltario.variants.GenomicVariant;

/**
 * One data line of a VCF: its variant site and one call per sample, in header order.
 */
public class VCFRecord {
	private GenomicVariant variant;
	private List<CalledGenomicVariant> calls;

	/**
	 * The list is stored, not copied; it holds one call per sample column, in header order.
	 */
	public VCFRecord(GenomicVariant variant, List<CalledGenomicVariant> calls) {
		this.variant = variant;
		this.calls = calls;
	}

	public GenomicVariant getVariant() {
		return variant;
	}

	public List<CalledGenomicVariant> getCalls() {
		return calls;
	}
}
