package edu.draleto.hmmSegregants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SegregantsSimulatorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Returns the figures of the RESULT line: the 13 parameters, then mean and standard deviation
	 * of each statistic.
	 */
	private static double[] parseResult(String output) {
		for(String line : output.split("\n")) {
			if(line.startsWith("RESULT ")) {
				// trim drops trailing spaces; the first item is the word RESULT.
				String[] items = line.trim().split(" ");
				double[] figures = new double[items.length - 1];
				for(int i = 1; i < items.length; i++) {
					figures[i - 1] = Double.parseDouble(items[i]);
				}
				return figures;
			}
		}
		throw new AssertionError("No RESULT line in: " + output);
	}

	@Test
	public void hmmFindsStrongCausalSite() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before it is parsed.
		System.setOut(new PrintStream(bytes, true));
		try {
			SegregantsSimulator.main(new String[] {"-A", "0", "-q", "0.99", "-R", "3", folder.getRoot() + "/sim"});
		} finally {
			// Restores System.out even when main throws.
			System.setOut(stdout);
		}
		double[] figures = parseResult(bytes.toString());
		assertEquals(13 + 2 * SegregantsSimulator.NUMSTATS, figures.length);
		// Power: mean 1 and no spread over the repeats.
		assertEquals(1.0, figures[15], 0.0);
		assertEquals(0.0, figures[16], 0.0);
	}

	@Test(expected = IllegalArgumentException.class)
	public void magweneModeRefusesSurvivalModels() throws Exception {
		// A survival model builds no low-tail pool for Magwene's method to compare.
		SegregantsSimulator.main(new String[] {"-A", "1", "-m", "1", "-R", "1", folder.getRoot() + "/sim"});
	}

	@Test
	public void magweneModeRunsTheScript() throws Exception {
		// The simulator runs MagweneBSAseq/bsacalc.py from its working directory, so it is started
		// from stubs/ as the README does.
		String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "edu.draleto.hmmSegregants.SegregantsSimulator",
				"-A", "1", "-R", "3", folder.getRoot() + "/sim");
		builder.directory(new File("stubs"));
		// Errors go to the test's console; stdout is read fully before waitFor, so a full pipe
		// cannot stall the child.
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor());
		double[] figures = parseResult(output);
		assertEquals(13 + 2 * SegregantsSimulator.NUMSTATS, figures.length);
		// NaN or infinity in any figure means a statistic could not be computed.
		for(double figure : figures) {
			assertTrue(output, Double.isFinite(figure));
		}
		// The script's output is written beside the simulation prefix, with _magwene.out appended.
		assertTrue(new File(folder.getRoot(), "sim_magwene.out").length() > 0);
	}
}
