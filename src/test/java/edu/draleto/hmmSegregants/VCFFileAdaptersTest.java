package edu.draleto.hmmSegregants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFFileAdaptersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String header(String... samples) {
		// Nine fixed columns, FORMAT last, then the sample ids.
		return "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\t" + String.join("\t", samples);
	}

	private static String site(int position, String alt, String format, String... calls) {
		return "chr1\t" + position + "\t.\tA\t" + alt + "\t.\t.\t.\t" + format + "\t" + String.join("\t", calls);
	}

	/**
	 * Two pools; the parents' sites as in LasergeneAdapterTest.writeExport, pool 1 with its reads,
	 * pool 2 near one half everywhere. Every tenth site is followed by a multi-allelic row and by a
	 * site where the strong parent is heterozygous.
	 */
	@Test
	public void vcfPoolsFindStretchFixedForStrongParent() throws Exception {
		File vcf = folder.newFile("pools.vcf");
		PrintWriter out = new PrintWriter(vcf);
		out.println(header("P1", "P2", "Pool1", "Pool2"));
		for(int k = 1; k <= 200; k++) {
			boolean strongCarries = k % 2 == 0;
			int total = LasergeneAdapterTest.poolTotal(k);
			int strongCount = LasergeneAdapterTest.poolStrongCount(k);
			int gCount = strongCarries ? strongCount : total - strongCount;
			// AD gives reference then alternative depth; Pool2 has 25 A and 20 to 30 G reads, k =
			// 1 giving 21.
			out.println(site(k * 1000, "G", "GT:AD", strongCarries ? "1/1:0,20" : "0/0:20,0", strongCarries ? "0/0:20,0" : "1/1:0,20",
					"0/1:" + (total - gCount) + "," + gCount, "0/1:25," + (20 + k % 11)));
			if(k % 10 == 0) {
				// Multi-allelic row; it must be dropped, as the output keeps exactly 200 sites.
				out.println(site(k * 1000 + 500, "G,T", "GT:AD", "1/1:0,20,0", "0/0:20,0,0", "0/1:25,25,0", "0/1:25,25,0"));
				// The strong parent is heterozygous here; this row must be dropped too.
				out.println(site(k * 1000 + 600, "G", "GT:AD", "0/1:10,10", "0/0:20,0", "0/1:25,25", "0/1:25,25"));
			}
		}
		out.close();
		File outDir = folder.newFolder("out");
		NGSEPVCFFileAdapter adapter = new NGSEPVCFFileAdapter();
		adapter.setOutputDirectory(outDir.getAbsolutePath());
		adapter.setStrongParent("P1");
		adapter.setWeakParent("P2");
		adapter.setAlphaP(10);
		adapter.process(vcf.getAbsolutePath());
		// One output per pool; the parents give none.
		assertEquals(2, outDir.list().length);
		assertEquals(200, LasergeneAdapterTest.readOutput(new File(outDir, "Pool2_HMM.out")).size());
		Map<Integer, String[]> rows = LasergeneAdapterTest.readOutput(new File(outDir, "Pool1_HMM.out"));
		assertEquals(200, rows.size());
		// The pools' calls are heterozygous, which leaves their alternative allele unset.
		LasergeneAdapterTest.checkPoolOutput(rows, false);
	}

	/**
	 * Parents P1 and P2 and 20 haploid segregants; at site k the first strongCount(k) segregants
	 * carry the strong parent's allele. The counts are in AC on half the rows and in AAC on the
	 * others; on two rows in ten the last segregant has none, and on one the parents' calls are
	 * phased diploid ones.
	 */
	@Test
	public void vcfIndividualSegregantsCountedPerSite() throws Exception {
		File vcf = folder.newFile("segregants.vcf");
		PrintWriter out = new PrintWriter(vcf);
		String[] samples = new String[22];
		samples[0] = "P1";
		samples[1] = "P2";
		for(int s = 0; s < 20; s++) {
			samples[s + 2] = "S" + (s + 1);
		}
		out.println(header(samples));
		for(int k = 1; k <= 100; k++) {
			boolean strongCarries = k % 2 == 0;
			// k % 4 < 2 picks k = 1, 4, 5, 8, 9 and so on for AAC, the rest for AC.
			boolean aac = k % 4 < 2;
			// Each call has depth 8 on its own allele, four depth values under AAC and two under
			// AC.
			String ref = aac ? "0:8,0,0,0" : "0:8,0";
			String alt = aac ? "1:0,0,8,0" : "1:0,8";
			String[] calls = new String[22];
			calls[0] = strongCarries ? alt : ref;
			calls[1] = strongCarries ? ref : alt;
			if(k % 10 == 3) {
				// Turns "1:..." into "1|1:...", a phased diploid call.
				calls[0] = calls[0].replaceFirst("^(\\d)", "$1|$1");
				calls[1] = calls[1].replaceFirst("^(\\d)", "$1|$1");
			}
			for(int s = 0; s < 20; s++) {
				// The first strongCount(k) segregants carry the strong parent's allele, whichever
				// parent carries G.
				calls[s + 2] = (s < strongCount(k)) == strongCarries ? alt : ref;
			}
			// A missing count drops this segregant from the site's total.
			if(k % 10 == 5) calls[21] = "0:.";
			// A missing genotype may drop the count field altogether.
			if(k % 10 == 7) calls[21] = "./.";
			out.println(site(k * 1000, "G", aac ? "GT:AAC" : "GT:AC", calls));
		}
		out.close();
		File outDir = folder.newFolder("out");
		RawVCFFileAdapter adapter = new RawVCFFileAdapter();
		adapter.setIndSegSequenced(true);
		adapter.setOutputDirectory(outDir.getAbsolutePath());
		adapter.setStrongParent("P1");
		adapter.setWeakParent("P2");
		adapter.process(vcf.getAbsolutePath());
		assertEquals(1, outDir.list().length);
		Map<Integer, String[]> rows = LasergeneAdapterTest.readOutput(new File(outDir, "consolidated_HMM.out"));
		assertEquals(100, rows.size());
		for(int k = 1; k <= 100; k++) {
			String[] items = rows.get(k * 1000);
			// Sites ending in 5 or 7 count 19 segregants, the last having no count.
			assertEquals("site " + k, k % 10 == 5 || k % 10 == 7 ? "19" : "20", items[4]);
			assertEquals("site " + k, String.valueOf(strongCount(k)), items[5]);
		}
		assertTrue(Double.parseDouble(rows.get(50000)[9]) > 0.95);
	}

	private static int strongCount(int k) {
		// Sites 40 to 59 have 19 of 20 segregants with the strong allele; elsewhere 8 to 12.
		return (k >= 40 && k < 60) ? 19 : 8 + k % 5;
	}
}
