/*
 * Reads a VCF through VCFFileReader and turns each biallelic site where the parents differ into
 * one HMMVariant per sample plus one consolidated pool summary. Parent calls decide whether a site
 * is kept, and each non-parent sample's call is then stored and counted toward the summary. The
 * per-sample lists and the summary are handed to the base class only after the whole file is read,
 * and the finally block closes the reader once it is open.
 */
package edu.draleto.hmmSegregants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.beltario.variants.CalledGenomicVariant;
import net.sf.beltario.variants.GenomicVariant;
import net.sf.beltario.variants.VariantCallReport;
import net.sf.beltario.variants.io.VCFFileReader;
import net.sf.beltario.variants.io.VCFRecord;

public class NGSEPVCFFileAdapter extends VariantsFileAdapter {

	@Override
	protected void loadData(String filename) throws IOException {
		VCFFileReader vcfReader = null;
		try {
			vcfReader = new VCFFileReader(filename);
			List<String> sampleIds = vcfReader.getSampleIds();
			List<List<HMMVariant>> variants = new ArrayList<>();
			List<HMMVariant> rowVariants;
			List<HMMVariant> consolidatedVariants = new ArrayList<>();
			for (int i = 0; i < sampleIds.size(); i++) {
				variants.add(new ArrayList<>());
			}
			// Parent names must match a sample id exactly. A missing strong parent, or a named but
			// missing weak parent, aborts loading. With no weak parent, the weak index is -1 and
			// is never used for calls.
			int indexStrongParent = sampleIds.indexOf(getStrongParent());
			if( indexStrongParent < 0) {
				throw new IOException("Strong parent not present in the file");
			}
			String weakParent = getWeakParent();
			int indexWeakParent = sampleIds.indexOf(weakParent);
			if(weakParent != null && indexWeakParent < 0) {
				throw new IOException("Weak parent not present in the file");
			}
			Iterator<VCFRecord> it = vcfReader.iterator();
			while(it.hasNext()) {
				VCFRecord record = it.next();
				GenomicVariant var = record.getVariant();
				List<CalledGenomicVariant> calls = record.getCalls();
				if(!var.isBiallelic()) {
					continue;
				}
				HMMVariant varStrongParent = createVariant(calls.get(indexStrongParent), true);
				HMMVariant varWeakParent = null;
				if(indexWeakParent >= 0) {
					varWeakParent = createVariant(calls.get(indexWeakParent), true);
				}
				// A parent call that is heterozygous or has no read counts carries a null
				// alternative allele, and the site is discarded.
				if(varStrongParent != null && varStrongParent.getAlternativeAllele() == null || varWeakParent != null && varWeakParent.getAlternativeAllele() == null) continue;
				// Exactly one parent may come back non-null (homozygous alternative); the other
				// must be homozygous reference or absent. With no weak parent, this keeps only
				// sites where the strong parent carries the alternative allele.
				if((varStrongParent == null) == (varWeakParent == null)) continue;
				if(varStrongParent != null) {
					rowVariants = variants.get(indexStrongParent);
					rowVariants.add(varStrongParent);
				}
				if(varWeakParent != null) {
					rowVariants = variants.get(indexWeakParent);
					rowVariants.add(varWeakParent);
				}
				int totalCount = 0;
				int altCount = 0;
				// Each non-parent sample gets an entry for every kept site, so their lists stay
				// aligned site by site. A weak index of -1 never equals i, so no sample is
				// excluded by it.
				for (int i = 0; i < sampleIds.size(); i++) {
					if(i != indexStrongParent && i != indexWeakParent) {
						HMMVariant varPool = createVariant(calls.get(i), false);
						rowVariants = variants.get(i);
						rowVariants.add(varPool);
						// A pool counts only if it has a called allele and at least the minimum
						// coverage. It votes alternative when alternative reads exceed half the
						// total: 7 of 12 gives 14 > 12, while 6 of 12 does not.
						if(varPool.getAlternativeAllele() != null && varPool.getTotalCount() >= getMinPoolCoverage()) {
							totalCount++;
							if(2*varPool.getAlternativeCount() > varPool.getTotalCount()) {
								altCount++;
							}
						}
					}
				}
				// The summary stores the number of informative pools as its total and the number
				// of alternative-majority pools as its alternative count. Sites with no
				// informative pool are left out.
				if(totalCount > 0) {
					consolidatedVariants.add(new HMMVariant(var.getSequenceName(), var.getFirst(), var.getReference(), var.getAlleles()[1], totalCount, altCount));
				}
			}
			for (int i = 0; i < sampleIds.size(); i++) {
				setSampleVariants(sampleIds.get(i), variants.get(i));
			}
			setConsolidatedVariants(consolidatedVariants);
		} finally {
			if(vcfReader != null) vcfReader.close();
		}
		
	}

	/**
	 * Builds a sample's variant from the read counts of the call's first two alleles. Zero
	 * coverage and heterozygous calls get a null alternative allele. A homozygous reference call
	 * returns null for a parent and keeps its counts for a pool. Other homozygous calls keep the
	 * second allele.
	 */
	private HMMVariant createVariant(CalledGenomicVariant call, boolean isParent) {
		VariantCallReport report = call.getCallReport();
		int refCount = 0;
		int altCount = 0;
		String [] alleles = call.getAlleles();
		if(report != null) {
			refCount = report.getCount(alleles[0]);
			altCount = report.getCount(alleles[1]);
		}
		if(refCount+altCount == 0) return new HMMVariant(call.getSequenceName(), call.getFirst(), alleles[0], null, 0, 0);
		if(call.isHomozygousReference()) {
			if(isParent) return null;
			return new HMMVariant(call.getSequenceName(), call.getFirst(), alleles[0], alleles[1], refCount+altCount, altCount);
		}
		if (call.isHomozygous()) {
			return new HMMVariant(call.getSequenceName(), call.getFirst(), alleles[0], alleles[1], refCount+altCount, altCount);
		}
		return new HMMVariant(call.getSequenceName(), call.getFirst(), alleles[0], null, refCount+altCount, altCount);
	}

}
