/*
 * Reads a VCF text file lazily, one line ahead: the constructor skips the ## meta lines and takes
 * the sample ids from the # header, and the iterator parses each data line into a VCFRecord only
 * when it is asked for. The reader and the look-ahead line are shared by every iterator, so each
 * record comes once, in file order, and close ends the stream.
 */
package net.sf.beltario.variants.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.sf.beltario.variants.CalledGenomicVariant;
import net.sf.beltario.variants.GenomicVariant;
import net.sf.beltario.variants.VariantCallReport;

/**
 * Reads a plain-text VCF file: the sample ids from the #CHROM line, then one record per data line,
 * in file order, with the genotype (GT) and allele depths (AD) of each sample.
 */
public class VCFFileReader implements Iterable<VCFRecord> {
	private BufferedReader in;
	private List<String> sampleIds = new ArrayList<String>();
	/**
	 * The next unparsed line, or null at end of file; hasNext and next both test it.
	 */
	private String nextLine;

	public VCFFileReader(String filename) throws IOException {
		in = new BufferedReader(new FileReader(filename));
		nextLine = in.readLine();
		while(nextLine != null && nextLine.startsWith("##")) {
			nextLine = in.readLine();
		}
		// Without a # header line, the first line stays in nextLine and is parsed as data, and
		// there are no sample ids.
		if(nextLine != null && nextLine.startsWith("#")) {
			String[] items = nextLine.split("\t");
			// Sample ids follow the eight fixed columns and FORMAT.
			sampleIds.addAll(Arrays.asList(items).subList(Math.min(9, items.length), items.length));
			nextLine = in.readLine();
		}
	}

	public List<String> getSampleIds() {
		return sampleIds;
	}

	@Override
	public Iterator<VCFRecord> iterator() {
		return new Iterator<VCFRecord>() {
			@Override
			public boolean hasNext() {
				return nextLine != null;
			}

			@Override
			public VCFRecord next() {
				if(nextLine == null) throw new NoSuchElementException();
				VCFRecord record = parseRecord(nextLine);
				try {
					// The read-ahead comes after parsing, so a line that fails to parse throws
					// before the reader moves past it.
					nextLine = in.readLine();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				return record;
			}
		};
	}

	private VCFRecord parseRecord(String line) {
		String[] items = line.split("\t");
		String[] alts = items[4].split(",");
		// Index 0 is REF and the ALT alleles follow, so the indexes in GT and the depths in AD
		// line up with this array; REF A with ALT G,T gives A, G, T.
		String[] alleles = new String[alts.length + 1];
		alleles[0] = items[3];
		System.arraycopy(alts, 0, alleles, 1, alts.length);
		GenomicVariant variant = new GenomicVariant(items[0], Integer.parseInt(items[1]), alleles);
		List<String> format = items.length > 8 ? Arrays.asList(items[8].split(":")) : new ArrayList<String>();
		int gtPos = format.indexOf("GT");
		int adPos = format.indexOf("AD");
		List<CalledGenomicVariant> calls = new ArrayList<CalledGenomicVariant>();
		for(int i = 9; i < items.length; i++) {
			String[] values = items[i].split(":");
			// A missing GT field reads as "."; both the unphased / and the phased | separators
			// split, so 1|1 gives {1, 1} and ./. gives {-1, -1}.
			String[] gt = (gtPos >= 0 && gtPos < values.length ? values[gtPos] : ".").split("[/|]");
			int[] calledAlleles = new int[gt.length];
			for(int j = 0; j < gt.length; j++) {
				calledAlleles[j] = ".".equals(gt[j]) ? -1 : Integer.parseInt(gt[j]);
			}
			VariantCallReport report = null;
			// A missing or "." AD leaves the report null; AD 25,25 over alleles A and G gives
			// counts {25, 25}.
			if(adPos >= 0 && adPos < values.length && !".".equals(values[adPos])) {
				String[] depths = values[adPos].split(",");
				int[] counts = new int[depths.length];
				for(int j = 0; j < depths.length; j++) {
					counts[j] = Integer.parseInt(depths[j]);
				}
				report = new VariantCallReport(alleles, counts);
			}
			calls.add(new CalledGenomicVariant(variant, calledAlleles, report));
		}
		return new VCFRecord(variant, calls);
	}

	public void close() throws IOException {
		in.close();
	}
}
