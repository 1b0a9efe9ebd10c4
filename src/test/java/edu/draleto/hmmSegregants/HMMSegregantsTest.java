package edu.draleto.hmmSegregants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HMMSegregantsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs HMMSegregants.main on the file and returns what it prints, one array of columns a site.
	 */
	static String[][] runMain(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is read.
		System.setOut(new PrintStream(bytes, true));
		try {
			HMMSegregants.main(args);
		} finally {
			// Restores System.out even when main throws, so later tests print normally.
			System.setOut(stdout);
		}
		String[] lines = bytes.toString().split("\n");
		String[][] rows = new String[lines.length][];
		for(int i = 0; i < lines.length; i++) {
			rows[i] = lines[i].split("\t");
		}
		return rows;
	}

	@Test
	public void findsStretchFixedForParent1() throws Exception {
		File counts = folder.newFile("counts.txt");
		PrintWriter out = new PrintWriter(counts);
		// Outside sites 80 to 119 the alternative reads vary from 20 to 30 of 50; k = 1 gives 27.
		for(int k = 1; k <= 200; k++) {
			// Sites 80 to 119 are nearly fixed for the alternative allele, the others near one half.
			int alt = (k >= 80 && k < 120) ? 49 : 20 + (k * 7) % 11;
			out.println("chr1\t" + (k * 1000) + "\tA\tG\t50\t" + alt);
		}
		out.close();
		String[][] rows = runMain(counts.getAbsolutePath());
		assertEquals(200, rows.length);
		for(int k = 1; k <= 200; k++) {
			String[] row = rows[k - 1];
			assertEquals(String.valueOf(k * 1000), row[1]);
			double posterior = Double.parseDouble(row[9]);
			// The checks leave five sites of margin inside the stretch and ten outside, where the
			// posterior may change gradually.
			if(k >= 85 && k < 115) assertTrue("site " + k + ": " + posterior, posterior > 0.95);
			if(k < 70 || k >= 130) assertTrue("site " + k + ": " + posterior, posterior < 0.95);
		}
	}

	@Test
	public void signsParent2StretchNegativeAndFixesAlphaWithOption() throws Exception {
		File counts = folder.newFile("counts.txt");
		PrintWriter out = new PrintWriter(counts);
		for(int k = 1; k <= 200; k++) {
			// Sites 80 to 119 are nearly fixed for the reference allele.
			int alt = (k >= 80 && k < 120) ? 1 : 20 + (k * 7) % 11;
			// Columns separated by spaces here, where the first test uses tabs.
			out.println("chr1 " + (k * 1000) + " A G 50 " + alt);
		}
		out.close();
		String[][] rows = runMain("-a", "10", counts.getAbsolutePath());
		// A fixed alpha prints no alpha column.
		assertEquals(10, rows[0].length);
		// rows[99] is site 100, inside the stretch; rows[9] is site 10, outside it.
		assertTrue(Double.parseDouble(rows[99][9]) < -0.95);
		assertTrue(Math.abs(Double.parseDouble(rows[9][9])) < 0.95);
	}

	@Test
	public void fewSitesWithCoverage10xFallBackToDefaultBackground() throws Exception {
		File counts = folder.newFile("counts.txt");
		PrintWriter out = new PrintWriter(counts);
		// Only the third site reaches coverage 10x, too few to estimate the background from.
		out.println("chr1\t1000\tA\tG\t5\t2\nchr1\t2000\tA\tG\t5\t4\nchr1\t3000\tA\tG\t12\t6\nchr1\t4000\tA\tG\t4\t1");
		out.close();
		String[][] rows = runMain("-a", "10", counts.getAbsolutePath());
		assertEquals(4, rows.length);
		for(String[] row : rows) {
			// Four sites in, four rows out, each with a finite posterior.
			assertTrue(Double.isFinite(Double.parseDouble(row[9])));
		}
	}
}
