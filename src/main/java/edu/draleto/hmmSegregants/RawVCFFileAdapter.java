/*
 * Parses a plain-text VCF line by line and produces the same per-sample variant lists and
 * consolidated pool summary as the NGSEP adapter. Meta lines are skipped, the header line gives
 * sample ids from column 9 on, and each data line is filtered by its ALT column, its FORMAT tags
 * and the parents' genotypes before every other sample is recorded. Sample list i matches VCF
 * column i+9, so parent indexes are kept as column numbers and shifted back when used on the
 * lists.
 */
package edu.draleto.hmmSegregants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RawVCFFileAdapter extends VariantsFileAdapter {

	@Override
	protected void loadData(String filename) throws IOException {
		FileInputStream fis = new FileInputStream(filename);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		String line = in.readLine();
		// After the '##' meta lines, the next line must be the '#' header; otherwise loading fails
		// with an IOException.
		while (line != null && line.startsWith("##")) {
			line = in.readLine();
		}
		List<String> sampleIds = new ArrayList<>();
		List<List<HMMVariant>> variants = new ArrayList<>();
		List<HMMVariant> rowVariants;
		List<HMMVariant> consolidatedVariants = new ArrayList<>();
		if (line != null && line.startsWith("#")) {
			String[] items = line.split("\t");
			// Sample columns start at 9, after the eight fixed columns and FORMAT, and each gets
			// an empty list.
			for (int i = 9; i < items.length; i++) {
				sampleIds.add(items[i]);
				variants.add(new ArrayList<>());
			}
			int indexStrongParent = sampleIds.indexOf(getStrongParent());
			if( indexStrongParent < 0) {
				throw new IOException("Strong parent not present in the file");
			}
			// Converted to a column number so it can be compared with the loop index over line
			// items.
			indexStrongParent+=9;
			String weakParent = getWeakParent();
			int indexWeakParent = sampleIds.indexOf(weakParent);
			if(weakParent != null && indexWeakParent < 0) {
				throw new IOException("Weak parent not present in the file");
			}
			// With no weak parent this becomes 8, below every sample column, so the weak parent
			// check and the pool loop ignore it.
			indexWeakParent+=9;
			
			line = in.readLine();
			while (line != null) {
				items = line.split("\t");
				// A comma in ALT means more than one alternative allele.
				if(items[4].indexOf(',') >= 0) {
					//Only biallelic variants
					line = in.readLine();
					continue;
				}
				// Tag positions come from this line's FORMAT column and apply to every sample on
				// the line. GT is required, and at least one of AAC or AC must be present;
				// otherwise the line is reported on stderr and skipped.
				String[] formatItems = items[8].split(":");
				int gtPos = findTag(formatItems, "GT");
				if(gtPos < 0) {
					System.err.println("No genotypes found for variant in "+items[0]+":"+items[1]+". Skipping");
					line = in.readLine();
					continue;
				}
				int aacPos = findTag(formatItems, "AAC");
				int acPos = findTag(formatItems, "AC");
				if(aacPos < 0 && acPos < 0) {
					System.err.println("No counts found for variant in "+items[0]+":"+items[1]+". Skipping");
					line = in.readLine();
					continue;
				}
				
				// A parent with a null allele drops the line, and exactly one parent must come
				// back non-null (homozygous alternative), the same rule the NGSEP adapter applies.
				HMMVariant varStrongParent = createVariant(items, indexStrongParent, gtPos, aacPos, acPos, true);
				HMMVariant varWeakParent = null;
				if(indexWeakParent>=9) {
					varWeakParent = createVariant(items, indexWeakParent, gtPos, aacPos, acPos, true);
				}
				if(varStrongParent != null && varStrongParent.getAlternativeAllele() == null || varWeakParent != null && varWeakParent.getAlternativeAllele() == null) {
					line = in.readLine();
					continue;
				} 
				if((varStrongParent == null) == (varWeakParent == null)) {
					line = in.readLine();
					continue;
				}
				if(varStrongParent != null) {
					rowVariants = variants.get(indexStrongParent-9);
					rowVariants.add(varStrongParent);
				}
				if(varWeakParent != null) {
					rowVariants = variants.get(indexWeakParent-9);
					rowVariants.add(varWeakParent);
				}
				
				int totalCount = 0;
				int altCount = 0;
				// The loop runs over columns from 9, and the list index is i-9. Pools count only
				// with a called allele and the minimum coverage, and they vote alternative on a
				// strict read majority.
				for (int i = 9; i < items.length; i++) {
					if(i != indexStrongParent && i != indexWeakParent) {
						HMMVariant varPool =  createVariant(items, i, gtPos, aacPos, acPos, false);
						rowVariants = variants.get(i-9);
						rowVariants.add(varPool);
						if(varPool.getAlternativeAllele() != null && varPool.getTotalCount() >= getMinPoolCoverage()) {
							totalCount++;
							if(2*varPool.getAlternativeCount() > varPool.getTotalCount()) {
								altCount++;
							}
						}
					}
				}
				if(totalCount > 0) {
					// The summary keeps the line's REF and ALT columns, with informative pools as
					// the total count and alternative-majority pools as the alternative count.
					consolidatedVariants.add(new HMMVariant(items[0], Integer.parseInt(items[1]), items[3], items[4], totalCount, altCount));
				}
				line = in.readLine();
			}
			fis.close();
			for (int i = 0; i < sampleIds.size(); i++) {
				setSampleVariants(sampleIds.get(i), variants.get(i));
			}
			setConsolidatedVariants(consolidatedVariants);
		} else {
			in.close();
			throw new IOException("VCF file does not have line with sample ids");
		}
	}
	
	/**
	 * Reads one sample column: counts come from AAC when present, otherwise from AC, and the
	 * genotype comes from GT.
	 */
	private HMMVariant createVariant(String[] lineItems, int gtLineIndex, int gtPos, int aacPos, int acPos, boolean isParent) {
		String [] items = lineItems[gtLineIndex].split(":");
		String dnaString = "ACGT";
		int refCount = -1;
		int altCount=-1;
		// A sample may drop trailing format fields, such as a bare missing genotype, so a tag past
		// the end of the sample's items counts as missing.
		if(aacPos >= 0 && aacPos < items.length && !items[aacPos].equals(".")) {
			// AAC holds counts per base in A, C, G, T order, indexed by the first letter of REF
			// and ALT. For example, '3,0,9,0' with REF A and ALT G gives refCount 3 and altCount
			// 9, a total of 12. A first letter outside ACGT leaves that count at -1.
			String [] allCounts = items[aacPos].split(",");
			int refIdx = dnaString.indexOf(lineItems[3].charAt(0));
			if(refIdx >= 0) refCount = Integer.parseInt(allCounts[refIdx]);
			int altIdx = dnaString.indexOf(lineItems[4].charAt(0));
			if(altIdx >= 0) altCount = Integer.parseInt(allCounts[altIdx]);
		} else if(acPos >= 0 && acPos < items.length && !items[acPos].equals(".")) {
			// AC holds the reference count and then the alternative count, so '4,8' gives 4 and 8.
			String [] counts = items[acPos].split(",");
			refCount = Integer.parseInt(counts[0]);
			altCount = Integer.parseInt(counts[1]);
		}
		// Both counts are required; otherwise the sample reaches the final return with no allele
		// and zero coverage, which the caller treats as uninformative for parents and pools.
		if(refCount >= 0 && altCount >= 0) {
			String gt = items[gtPos];
			// Haploid and diploid (unphased or phased) homozygous alternative calls are all
			// accepted; any other genotype counts as not homozygous.
			if("1/1".equals(gt) || "1|1".equals(gt) || "1".equals(gt)) return new HMMVariant(lineItems[0], Integer.parseInt(lineItems[1]), lineItems[3], lineItems[4], refCount+altCount, altCount);
			// Homozygous reference returns null for a parent, which the caller takes as the parent
			// without the alternative allele. For a pool, the counts are kept with the ALT allele.
			if("0/0".equals(gt) || "0|0".equals(gt) || "0".equals(gt)) {
				if(isParent) return null;
				return new HMMVariant(lineItems[0], Integer.parseInt(lineItems[1]), lineItems[3], lineItems[4], refCount+altCount, altCount);
			}
			// Heterozygous and any other genotypes keep their counts but no alternative allele.
			return new HMMVariant(lineItems[0], Integer.parseInt(lineItems[1]), lineItems[3], null, refCount+altCount, altCount);
		}
		return new HMMVariant(lineItems[0], Integer.parseInt(lineItems[1]), lineItems[3], null, 0, 0);
	}

	/**
	 * Returns the index of the first FORMAT tag equal to tag, or -1 when it is absent.
	 */
	private int findTag(String[] formatItems, String tag) {
		for (int i = 0; i < formatItems.length; i++) {
			if(tag.equals(formatItems[i])) {
				return i;
			}
		}
		return -1;
	}

}
