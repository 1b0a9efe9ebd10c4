/*
 * Reads a tab-separated Lasergene table with one row per sample and site into per-sample variant
 * lists, taking the alternative allele and its read count from fixed columns. Column 1 names the
 * sample, and rows for the strong or weak parent are kept even without a usable allele.
 */
package edu.draleto.hmmSegregants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LasergeneAdapter extends VariantsFileAdapter {

	@Override
	protected void loadData(String filename) throws IOException {

		FileInputStream fis = new FileInputStream(filename);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		// The first line is discarded, so the loop starts from the second.
		String line = in.readLine();
		//Header
		line = in.readLine();
		//Variant
		while(line != null) {
			String[] items = line.split("\t");
			List<HMMVariant> variantsSample = getVariants(items[1]);
			if(variantsSample == null) {
				variantsSample = new ArrayList<>();
				setSampleVariants(items[1], variantsSample);
			}
			// Column 7 lists the called alleles separated by '|'. A parent keeps the first allele
			// only when just one is listed. A segregant skips an allele equal to the reference in
			// column 6, so 'A|G' with reference A gives G.
			String[] allAlleles = items[7].split("\\|");
			String altAllele = allAlleles[0];
			boolean parent = items[1].equals(getStrongParent()) || items[1].equals(getWeakParent());
			if(parent) {
				if(allAlleles.length > 1) altAllele = null;
			} else {
				if(altAllele.equals(items[6])) {
					if(allAlleles.length > 1) altAllele = allAlleles[1];
					else altAllele = null;
				}
			}
			boolean isIndel = "Indel".equals(items[5]);  
			// The count stays -1 when no count column matches, for example a segregant with a null
			// allele, and such rows are dropped below. Indels read column 22, and bases A, C, G
			// and T read columns 18 to 21.
			int alternativeCount = -1;
			if(isIndel && altAllele != null) {
				alternativeCount = Integer.parseInt(items[22]);
			} else {
				if("A".equals(altAllele)) alternativeCount = Integer.parseInt(items[18]);
				else if("C".equals(altAllele)) alternativeCount = Integer.parseInt(items[19]);
				else if("G".equals(altAllele)) alternativeCount = Integer.parseInt(items[20]);
				else if("T".equals(altAllele)) alternativeCount = Integer.parseInt(items[21]);
			}
			if(parent || alternativeCount >= 0) {
				variantsSample.add(new HMMVariant(items[2], Integer.parseInt(items[4]), items[6], altAllele, Integer.parseInt(items[17]), alternativeCount));
			}
			line = in.readLine();
		}
		fis.close();
	}
	
	public static void main(String[] args) throws Exception {
		LasergeneAdapter adapter = new LasergeneAdapter();
		adapter.setStrongParent(args[1]);
		if(args.length > 2) adapter.setWeakParent(args[2]);
		adapter.process(args[0]);
	}

}
