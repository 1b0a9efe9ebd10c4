package edu.draleto.hmmSegregants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LasergeneAdapterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File export;
	private File outDir;
	private LasergeneAdapter adapter = new LasergeneAdapter();

	@Before
	public void setUp() throws IOException {
		export = folder.newFile("export.txt");
		writeExport(export);
		outDir = folder.newFolder("out");
		adapter.setStrongParent("P1");
		adapter.setWeakParent("P2");
		adapter.setOutputDirectory(outDir.getAbsolutePath());
	}

	/**
	 * A row of the export: 1 sample, 2 sequence, 4 position, 5 type, 6 reference, 7 alleles, 17
	 * total, 18 to 21 the A, C, G and T counts, 22 the indel count.
	 */
	private static String row(String sample, int position, String alleles, int total, int gCount) {
		// The x columns are filler; total minus gCount reads go to A, gCount to G, none to C, T or
		// indels.
		return "x\t" + sample + "\tchr1\tx\t" + position + "\tSNP\tA\t" + alleles + "\tx\tx\tx\tx\tx\tx\tx\tx\tx\t"
				+ total + "\t" + (total - gCount) + "\t0\t" + gCount + "\t0\t0";
	}

	static int poolTotal(int k) {
		// Totals of 30 and 70 at sites ending in 3 or 7 give the coverage-bounds test sites to
		// drop.
		return k % 10 == 3 ? 30 : k % 10 == 7 ? 70 : 50;
	}

	/**
	 * The pool's reads of the strong parent's allele at site k: nearly all at sites 80 to 119, near
	 * one half elsewhere.
	 */
	static int poolStrongCount(int k) {
		// k = 1 (total 50) gives 50 / 2 - 5 + 7 = 27; inside the stretch, k = 80 gives 49.
		return (k >= 80 && k < 120) ? poolTotal(k) - 1 : poolTotal(k) / 2 - 5 + (k * 7) % 11;
	}

	/**
	 * Writes an export with strong parent P1, weak parent P2 and pool Pool. At site k (position
	 * 1000 k, reference A) P1 carries G when k is even, P2 when k is odd; the pool's reads are
	 * those of poolTotal and poolStrongCount. At position 1000 k + 500 of every tenth site both
	 * parents carry G, and neither does at 1000 k + 600.
	 */
	static void writeExport(File file) throws IOException {
		PrintWriter out = new PrintWriter(file);
		out.println("header");
		for(int k = 1; k <= 200; k++) {
			boolean strongCarries = k % 2 == 0;
			// Exactly one parent carries G at site k, so every such site is informative.
			out.println(row("P1", k * 1000, strongCarries ? "G" : "A", 20, strongCarries ? 20 : 0));
			out.println(row("P2", k * 1000, strongCarries ? "A" : "G", 20, strongCarries ? 0 : 20));
			int total = poolTotal(k);
			// For odd k the G reads belong to the weak parent, so the strong count is the
			// complement that remains after the swap.
			out.println(row("Pool", k * 1000, "A|G", total, strongCarries ? poolStrongCount(k) : total - poolStrongCount(k)));
			// The rows at +500 and +600 are carried by both parents or by neither and must be
			// dropped.
			if(k % 10 == 0) {
				out.println(row("P1", k * 1000 + 500, "G", 20, 20));
				out.println(row("P2", k * 1000 + 500, "G", 20, 20));
				out.println(row("Pool", k * 1000 + 500, "A|G", 50, 25));
				out.println(row("P1", k * 1000 + 600, "A", 20, 0));
				out.println(row("P2", k * 1000 + 600, "A", 20, 0));
				out.println(row("Pool", k * 1000 + 600, "A|G", 50, 25));
			}
		}
		out.close();
	}

	/**
	 * Reads an output file into its rows, keyed by position.
	 */
	static Map<Integer, String[]> readOutput(File file) throws IOException {
		Map<Integer, String[]> rows = new HashMap<Integer, String[]>();
		List<String> lines = Files.readAllLines(file.toPath());
		for(String line : lines) {
			String[] items = line.split("\t");
			rows.put(Integer.parseInt(items[1]), items);
		}
		// A repeated position would be merged by the map, so the sizes must agree.
		assertEquals("repeated positions", lines.size(), rows.size());
		return rows;
	}

	/**
	 * Checks the pool's sites: each turned to the strong parent's allele (its alleles too, when
	 * alleles is set), and the stretch fixed for the strong parent found.
	 */
	static void checkPoolOutput(Map<Integer, String[]> rows, boolean alleles) {
		for(Map.Entry<Integer, String[]> entry : rows.entrySet()) {
			int k = entry.getKey() / 1000;
			String[] items = entry.getValue();
			// Only whole thousands may appear; the +500 and +600 rows must have been dropped.
			assertEquals(entry.getKey().intValue(), k * 1000);
			// Odd sites come out with the alleles swapped, since the weak parent carried G there.
			if(alleles) assertEquals(k % 2 == 0 ? "A\tG" : "G\tA", items[2] + "\t" + items[3]);
			assertEquals(poolTotal(k), Integer.parseInt(items[4]));
			assertEquals(poolStrongCount(k), Integer.parseInt(items[5]));
			double posterior = Double.parseDouble(items[9]);
			if(k >= 85 && k < 115) assertTrue("site " + k + ": " + posterior, posterior > 0.95);
			if(k < 70 || k >= 130) assertTrue("site " + k + ": " + posterior, posterior < 0.95);
		}
	}

	@Test
	public void lasergeneExportFindsStretchFixedForStrongParent() throws Exception {
		adapter.process(export.getAbsolutePath());
		assertEquals(1, outDir.list().length);
		Map<Integer, String[]> rows = readOutput(new File(outDir, "Pool_HMM.out"));
		// The 200 informative sites; alpha was scanned, so the alpha column is printed.
		assertEquals(200, rows.size());
		// Eleven columns: the scanned alpha adds one to the ten printed with a fixed alpha.
		assertEquals(11, rows.get(1000).length);
		checkPoolOutput(rows, true);
	}

	@Test
	public void processKeepsPoolSitesWithinCoverageBoundsCarriedByOneParent() throws Exception {
		adapter.setAlphaP(10);
		adapter.setMinPoolCoverage(31);
		adapter.setMaxPoolCoverage(69);
		adapter.process(export.getAbsolutePath());
		Map<Integer, String[]> rows = readOutput(new File(outDir, "Pool_HMM.out"));
		// Bounds 31 to 69 drop the 30x and 70x sites, two in ten: 200 - 40 = 160.
		assertEquals(160, rows.size());
		for(int k = 1; k <= 200; k++) {
			assertEquals("site " + k, k % 10 != 3 && k % 10 != 7, rows.containsKey(k * 1000));
			assertFalse(rows.containsKey(k * 1000 + 500));
			assertFalse(rows.containsKey(k * 1000 + 600));
		}
		assertEquals(10, rows.get(1000).length);
	}
}
