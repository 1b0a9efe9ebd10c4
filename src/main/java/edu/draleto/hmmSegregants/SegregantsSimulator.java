/*
 * Simulates offspring haplotypes on one synthetic chromosome, selects a pool of them by a
 * causal-site phenotype, samples allele read counts from the pool, and measures how well a mapping
 * method recovers the causal markers. main parses flags into the fields, derives widthBP, and then
 * simulate calls makeRound numRepeats times and reports the mean and standard deviation of each of
 * the NUMSTATS statistics. Each round draws marker positions, builds haplotypes by a recombination
 * walk, picks causal marker indexes, selects segregants and simulates reads. The counts then go
 * either to HMMSegregants for posterior probabilities, or to an external Python script through
 * count files, whose G values are fitted to a lognormal to get p-values.
 */
package edu.draleto.hmmSegregants;

import JSci.maths.statistics.LognormalDistribution;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class SegregantsSimulator {
	/**
	 * Length of every stats array built by processHMMResults and runMagwene, and so the number of
	 * average/stdev pairs on the RESULT line.
	 */
	public final static int NUMSTATS = 5;
	private int chromosomeLength = 750000;
	private int nMarkerSites = 2500;
	private double avgCMPerKbp = 0.37;
	private double widthCM = 15;
	/**
	 * Derived in main from widthCM and avgCMPerKbp after flag parsing; it is passed to the
	 * external script as its -w window in base pairs.
	 */
	private int widthBP;
	private int nCausativeSites = 1;
	private int nTotalSegregants = 200;
	private int nSelectedSegregants = 40;
	private int coverage = 100;
	private double avgQTLEffect = 0.9;
	private double stdevQTLEffect = 0.05;
	private double stdevPhenotypeMeasure = 0.0;
	private double sequencingErrorRate = 0.01;
	/**
	 * alphaP and rParameter are passed straight to HMMSegregants.runHMM and are only used when
	 * algorithm is 0.
	 */
	private double alphaP = 10;
	private double rParameter = 3.5e-6;
	/**
	 * 0 ranks segregants by a quantitative score; 1, 2 and 3 let each segregant survive with a
	 * probability equal to its mean, minimum or maximum site contribution.
	 */
	private int model = 0;
	private int numRepeats = 100;
	private String outPrefix;
	private Random random = new Random();
	/**
	 * 0 runs the HMM path; any other value runs the external script, which makeRound accepts only
	 * with model 0.
	 */
	private int algorithm = 0;
	private boolean verbose = false;
	
	public static void main(String args[]) throws Exception {
		SegregantsSimulator simulator = new SegregantsSimulator();
		int i;
		// Parsing stops at the first argument not starting with '-'. Each valued flag consumes the
		// next argument through ++i, and unknown flags are skipped without error.
		for(i = 0; (i < args.length) && (args[i].charAt(0) == '-'); i++) {
			if("-L".equals(args[i])) {
				simulator.chromosomeLength = Integer.parseInt(args[++i]);
			}
			else if("-s".equals(args[i])) {
				simulator.nCausativeSites = Integer.parseInt(args[++i]);
			}
			else if("-N".equals(args[i])) {
				simulator.nTotalSegregants = Integer.parseInt(args[++i]);
			}
			else if("-S".equals(args[i])) {
				simulator.nMarkerSites = Integer.parseInt(args[++i]);
			}
			else if("-n".equals(args[i])) {
				simulator.nSelectedSegregants = Integer.parseInt(args[++i]);
			}
			else if("-c".equals(args[i])) {
				simulator.coverage = Integer.parseInt(args[++i]);
			}
			else if("-k".equals(args[i])) {
				simulator.avgCMPerKbp = Double.parseDouble(args[++i]);
			}
			else if("-w".equals(args[i])) {
				simulator.widthCM = Double.parseDouble(args[++i]);
			}
			else if("-q".equals(args[i])) {
				simulator.avgQTLEffect = Double.parseDouble(args[++i]);
			}
			else if("-d".equals(args[i])) {
				simulator.stdevQTLEffect = Double.parseDouble(args[++i]);
			}
			else if("-D".equals(args[i])) {
				simulator.stdevPhenotypeMeasure = Double.parseDouble(args[++i]);
			}
			else if("-e".equals(args[i])) {
				simulator.sequencingErrorRate = Double.parseDouble(args[++i]);
			}
			else if("-a".equals(args[i])) {
				simulator.alphaP = Double.parseDouble(args[++i]);
			}
			else if("-r".equals(args[i])) {
				simulator.rParameter = Double.parseDouble(args[++i]);
			}
			else if("-m".equals(args[i])) {
				simulator.model = Integer.parseInt(args[++i]);
			}
			else if("-A".equals(args[i])) {
				simulator.algorithm = Integer.parseInt(args[++i]);
			}
			else if("-v".equals(args[i])) {
				simulator.verbose = true;
			}
			else if("-R".equals(args[i])) {
				simulator.numRepeats = Integer.parseInt(args[++i]);
			}
		}
		
		// The first non-flag argument becomes the prefix for every output file; the default is
		// "test".
		if(args.length > i) {
			simulator.outPrefix = args[i];
		}
		else {
			simulator.outPrefix = "test";
		}
		
		// Converts the centimorgan window to base pairs, e.g. 1000 * 15 / 0.37 = 40540.54, which
		// rounds to 40541.
		simulator.widthBP = (int)Math.round(1000 * simulator.widthCM/simulator.avgCMPerKbp);
		
		if(simulator.verbose) {
			simulator.printParameters(System.out);
		}
		
		simulator.simulate();
	}

	private void printParameters(PrintStream out) {
		out.println("Chromosome length: " + chromosomeLength);
		out.println("Number of marker sites: " + nMarkerSites);
		out.println("Average centimorgans per kilobase pair: " + avgCMPerKbp);
		out.println("Width in centimorgans (for magwene's method): " + widthCM);
		out.println("Width in basepairs (for magwene's method): " + widthBP);
		out.println("Number of causative sites: " + nCausativeSites);
		out.println("Total number of segregants: " + nTotalSegregants);
		out.println("Number of segregants to select: " + nSelectedSegregants);
		out.println("Average coverage: " + coverage);
		out.println("Average QTL effect: " + avgQTLEffect);
		out.println("Standard deviation QTL effect: " + stdevQTLEffect);
		out.println("Standard deviation phenotype measure: " + stdevPhenotypeMeasure);		
		out.println("Sequencing error rate: " + sequencingErrorRate);
		out.println("Alpha P (for HMM): " + alphaP);
		out.println("R parameter (for HMM): " + rParameter); 
		// Model values outside 0..3 print no model line.
		if(model == 0) {
			out.println("Model: Quantitative selection");
		}
		if(model == 1) {
			out.println("Model: Survival additive selection");
		}
		if(model == 2) {
			out.println("Model: Survival all sites selection");
		}
		if(model == 3) {
			out.println("Model: Survival at least one site selection");
		}
		out.println("Number of repeats: " + numRepeats);
	}

	/**
	 * Keeps running sums and sums of squares per statistic, so no per-round results are stored.
	 */
	public void simulate() throws IOException, InterruptedException {
		double sums[] = new double[NUMSTATS];
		double sums2[] = new double[NUMSTATS];
		
		for(int i = 0; i < numRepeats; i++) {
			double stats[] = makeRound();
			if(verbose) System.out.println("RMSE " + stats[0] + " Power " + stats[1] + " MaxD " + stats[2]);
			for(int j = 0; j < stats.length; j++) {
				sums[j] += stats[j];
				sums2[j] += stats[j] * stats[j];
			}
		}
		
		DecimalFormat fmt = new DecimalFormat("###0.####");
		
		// Prints the parameters first and then one average and stdev pair per statistic, all on
		// one space-separated RESULT line.
		System.out.print("RESULT " + chromosomeLength  + " " + nMarkerSites + " " + avgCMPerKbp + " " + widthCM);
		System.out.print(" " + nCausativeSites + " " + nTotalSegregants + " " + nSelectedSegregants + " " + coverage);
		System.out.print(" " + avgQTLEffect + " " + stdevPhenotypeMeasure + " " + sequencingErrorRate + " " + alphaP + " " + rParameter);
		for(int i = 0; i < sums.length; i++) {
			double avg = sums[i]/numRepeats;
			// Sample variance from the two sums, using n - 1. Rounding can make it slightly
			// negative, so it is clamped to zero before the square root.
			double var = (sums2[i] - sums[i] * sums[i] / numRepeats) / (numRepeats - 1);
			if(var < 0.0) {
				var = 0.0;
			}
			double stdev = Math.sqrt(var);
			System.out.print(" " + fmt.format(avg) + " " + fmt.format(stdev));
		}
		System.out.println();
	}
	
	/**
	 * One round: markers, genotypes, causal sites, selection, simulated reads, then analysis.
	 * Throws IllegalArgumentException when algorithm is not 0 and model is not 0, since Magwene's
	 * method compares a high-tail and a low-tail pool, which only the quantitative model builds.
	 */
	public double[] makeRound() throws IOException, InterruptedException {
		if(verbose) System.out.println("Making segregants");
		List<Integer> snps = makeSNPs();
		// Segregant rows and count arrays are sized by nMarkerSites but indexed through this list,
		// so the two must agree.
		if(snps.size() != nMarkerSites) {
			throw new RuntimeException();
		}
						
		boolean[][] segregants = makeSegregants(snps);
				
		if(verbose) printSegregantCounts(segregants, snps, outPrefix + "_segregant.counts");
		
		if(verbose) System.out.println("Simulating counts unselected");
		// The unselected counts are only printed in verbose mode. They are still simulated every
		// round, which uses up random draws before the causal sites are chosen.
		int[][] counts = makeCounts(segregants);
		
		if(verbose) System.out.println("Printing unselected counts");
		if(verbose) printCounts(counts, snps, outPrefix + "_unselected.counts");
		
		if(verbose) System.out.println("Choosing causal sites");
		Map<Integer, Double> causalIndexes = chooseCausalIndexes();
		
		if(verbose) printCausalSites(causalIndexes, snps, outPrefix + ".sites");
				
		if(verbose) System.out.println("Selecting segregants");
		// The pool analysed by either path is the high tail; for models 1..3 the highTail flag has
		// no effect on which segregants survive.
		boolean[][] selectedSeg = select(segregants, causalIndexes, true);
		
		if(verbose) System.out.println("Simulating counts");
		counts = makeCounts(selectedSeg);
					
		double stats[] = null;
				
		if(algorithm == 0) {
			if(verbose) printCounts(counts, snps, outPrefix + "_HMM.counts");
			List<HMMVariant> variants = makeVariants(counts, snps);
			// runHMM fills each variant's posterior probability in place; processHMMResults reads
			// those values back from the same list.
			HMMSegregants.runHMM(variants, alphaP, 1.0, rParameter);
			if(verbose) {
				PrintStream out = new PrintStream(outPrefix + "_HMM.out");
				HMMSegregants.printResults(variants, out, false);
				out.flush();
				out.close();
			}
			stats = processHMMResults(snps, causalIndexes.keySet(), variants);
		}
		else if(model == 0){
			if(verbose) System.out.println("Printing high tail counts");
			String fileH = outPrefix + "_high.counts";
			printCountsMagwene(counts, snps, fileH);
						
			if(verbose) System.out.println("Selecting low tail segregants");
			// The low tail is selected from the same segregants and causal sites as the high tail,
			// so the two pools differ only by selection.
			selectedSeg = select(segregants, causalIndexes, false);
			
			if(verbose) System.out.println("Simulating low tail counts");
			counts = makeCounts(selectedSeg);
			
			if(verbose) System.out.println("Printing low tail counts");
			String fileL = outPrefix + "_low.counts";
			printCountsMagwene(counts, snps, fileL);
			
			stats = runMagwene(snps, causalIndexes.keySet(), fileL, fileH, outPrefix + "_magwene.out");
		}
		else {
			throw new IllegalArgumentException("Magwene's method (-A " + algorithm + ") needs the quantitative model (-m 0), not model " + model);
		}
		
		return stats;
	}

	private List<HMMVariant> makeVariants(int[][] counts, List<Integer> snps) {
		List<HMMVariant> variants = new ArrayList<HMMVariant>();
		for(int i = 0; i < snps.size(); i++) {
			// Allele "1" is the true value in the segregant matrix; each variant gets the total
			// depth and the count of reads showing that allele.
			variants.add(new HMMVariant("ChrSim", snps.get(i), "0", "1", counts[0][i] + counts[1][i], counts[1][i]));
		}
		return variants;
	}
	
	private double[] processHMMResults(List<Integer> snps, Set<Integer> causalIndexes, List<HMMVariant> variants) throws IOException {
		double[] answer = new double[NUMSTATS];
		double nF = 0;
		double nS = 0;
		double rmse = 0.0;
		double[] pValues = new double[variants.size()];
		for(int j = 0; j < variants.size(); j++) {
			HMMVariant variant = variants.get(j);
			// Variants must stay in marker order, because index j is used both for positions and
			// for causal-site membership.
			if(snps.get(j) != variant.getPosition()) {
				throw new IOException("Inconsistent SNP positions: " + snps.get(j) + " " + variant.getPosition());
			}
			
			double posterior = variant.getPosteriorProbability();
			// A posterior near 1 gives a value near 0, so the same threshold test as for real
			// p-values can be applied.
			pValues[j] = 1.0 - posterior;
		}
		
		double numSignificant = countSignificant(pValues, 0.05);
		
		double threshold = 0.05;
		double maxD = 0.0;
		// No multiple-testing correction is used here, so answer[3] and answer[4] both count
		// markers below 0.05 and come out equal.
		for(int j = 0; j < pValues.length; j++) {
			if(pValues[j] < threshold) {
				double d = calculateDistance(snps, causalIndexes, j);
				if(maxD < d) {
					maxD = d;
				}
				rmse += d * d;
				nS++;
				// causalIndexes holds marker indexes, not positions, so it is tested with j.
				if(causalIndexes.contains(j)) {
					nF++;
				}
			}
		}
		
		if(nS > 0) {
			answer[0] = Math.sqrt(rmse/nS);
		}
		else {
			answer[0] = 0.0;
		}
		
		// Power is the fraction of distinct causal markers that were called significant; with no
		// causal sites this divides by zero.
		answer[1] = nF/causalIndexes.size();
		
		answer[2] = maxD;
		
		answer[3] = numSignificant;
		
		answer[4] = nS;
		
		return answer;
	}

	/**
	 * 
	 * @param snps
	 * @param causalIndexes
	 * @param fileL
	 * @param fileH
	 * @param fileOut
	 * @return a double array with measurements for root mean square error, power, max distance of significant SNP, number of significant SNPs and number of selected SNPs
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public double[] runMagwene(List<Integer> snps, Set<Integer> causalIndexes, String fileL, String fileH, String fileOut) throws IOException, InterruptedException {
		// Reads fileL and fileH as low- and high-tail pools with window widthBP, and writes the
		// per-marker table that loadGValues parses.
		String command = "python MagweneBSAseq/bsacalc.py -L " + fileL + " -H " + fileH + " -w " + widthBP + " -o " + fileOut;
		Process p = Runtime.getRuntime().exec(command);
		// waitFor blocks until the script exits, so fileOut is complete before it is read; the
		// exit status is not checked.
		p.waitFor();
		
		double[] gValues = loadGValues(fileOut, snps);
						
		//Calculate robust estimates and Benjamini-Hochberg significance threshold for G values
		
		double[] parameters = estimateParametersNonParametric(gValues);
		// parameters[1] is a variance-like value on the log scale, whose square root is used below
		// as the spread.
		double mu = parameters[0];
		double sigma2 = parameters[1];
		
		if(verbose) System.out.println("Estimated parameters. Mu: " + mu + " sigma2: " + sigma2);

		//Ensure minimum sigma2 == 0.01
		if(sigma2 < 0.01) {
			// The robust estimate is |log median - log mode|, which is zero when median and mode
			// coincide; the floor keeps the fitted spread above zero.
			sigma2 = 0.01;
		}

		double[] pValues = new double[snps.size()];
				
		LognormalDistribution dist = new LognormalDistribution(mu, Math.sqrt(sigma2));
		
		for(int j = 0; j < gValues.length; j++) {
			// Upper-tail probability: a large G gives a small p-value.
			pValues[j] = 1.0 - dist.cumulative(gValues[j]);
			if(verbose && causalIndexes.contains(j)) {
				System.out.println("Causal site: " + snps.get(j) + " G value: " + gValues[j] + " p-value: " + pValues[j]);
			}
		}

		// Calculate RMSE
		double rmse = 0.0;
		double[] answer = new double[NUMSTATS];
		int nS = 0;
		double nF = 0;
		double maxD = 0.0;
				
		double numSignificant = countSignificant(pValues, 0.05);
		
		// Returns a cutoff, not adjusted p-values. Markers pass only if strictly below it, so a
		// cutoff of 0 admits none.
		double maxPValue = correctPValues(pValues, 0.05);
		for (int j = 0; j < pValues.length; j++) {
			double pValue = pValues[j];
			if (pValue < maxPValue) {
				double d = calculateDistance(snps, causalIndexes, j);
				if(maxD < d) {
					maxD = d;
				}
				rmse += d * d;
				nS++;
				if(causalIndexes.contains(j)) {
					nF++;
				}
			}
		}
		
		if(nS > 0) {
			answer[0] = Math.sqrt(rmse/nS);
		}
		else {
			answer[0] = 0.0;
		}
				
		answer[1] = nF/causalIndexes.size();
		
		answer[2] = maxD;
		
		answer[3] = numSignificant;
		
		answer[4] = nS;
		
		return answer;
	}

	/**
	 * Counts values strictly below threshold; it returns a double so the count can go directly
	 * into a stats array.
	 */
	private double countSignificant(double[] pValues, double threshold) {
		int n = 0;
		for(int i = 0; i < pValues.length; i++) {
			if(pValues[i] < threshold) {
				n++;
			}
		}
		return n;
	}

	public double[] loadGValues(String file, List<Integer> snps)
			throws FileNotFoundException, IOException {
		double[] gValues = new double[snps.size()];
		
		// The file has no header line skipped. Each line must be tab-separated, with the position
		// in column 1 and the G value in column 3, in the same order as snps.
		FileInputStream fis = new FileInputStream(file);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		
		String line = in.readLine();
		int j = 0;
		while(line != null) {
			String items[] = line.split("\t");
			int posFile = Integer.parseInt(items[1].trim());
			// A row whose position differs from the marker at the same index aborts the load. A
			// file with more rows than markers fails on the list lookup.
			if(posFile != snps.get(j)) {
				throw new IOException("Inconsistent SNP positions: " + snps.get(j) + " " + posFile + " AAA" + items[1] + "BBB" + items[3]);
			}
			double nextG = Double.parseDouble(items[3].trim());
			gValues[j] = nextG;
			
			line = in.readLine();
			j++;
		}
		
		fis.close();
		
		return gValues;
	}

	/**
	 * Fits a lognormal to the G values robustly. It takes logs, estimates a center from the median
	 * and half-sample mode, drops upper outliers using a left-side MAD, then reads mu and sigma2
	 * from the median and mode of what remains. Every G value must be positive for the logs to be
	 * finite.
	 */
	private double[] estimateParametersNonParametric(double[] gValues) {
		
		List<Double> logGValsSorted = new ArrayList<Double>();
		double[] logGValues = new double[gValues.length];

		//Calculate distribution of logG values by using precise Lognormal estimation procedure.
		// Lognormal(mu, sigma): mean = exp(mu + 1/2 * sigma * sigma) median = exp(mu), var = (exp(sigma*sigma)-1) * exp(2mu + sigma*sigma)
		// Recalculate mu and sigma2 by using MLE estimates for lognormal distribution. mu = mean of logs, sigma2 = variance of logs.
		double sum = 0.0, sum2 = 0.0;
		for(int i = 0; i < gValues.length; i++) {
			logGValues[i] = Math.log(gValues[i]);

			logGValsSorted.add(logGValues[i]);
			
			sum += logGValues[i];
			sum2 += logGValues[i] * logGValues[i];
		}
		
		int n = gValues.length;
		double avg = sum/n;
		// The plain mean and variance of the logs are only printed; they do not enter the returned
		// estimates.
		double variance = (sum2 - sum * sum / n ) / (n-1);
		if(verbose) System.out.println("Average logGValue: " + avg + " variance: " + variance);
				
		// First filter by estimating the positive side of the distribution. Eliminate outliers above mode + 5.2*MAD.
		Collections.sort(logGValsSorted);
		double median = calculateMedian(logGValsSorted);

		double mode = estimateMode2(logGValsSorted, 0, logGValsSorted.size());
		
		// The center is the midpoint of median and mode. Both lie inside the sorted range, so the
		// center is at least the smallest log value and getMADLeft never works on an empty list.
		double mad = getMADLeft(logGValsSorted, (median + mode)/2);
		
		if(verbose) System.out.println("Median logs: " + median + " Mode logs: " + mode + " MAD: " + mad);

		List<Double> filteredG = new ArrayList<Double>();
		
		for(int j = 0; j < gValues.length; j++) {
			// The test is on the log scale, but the raw G value is kept, because the estimates
			// below take logs of the median and mode.
			if(logGValues[j] <= mode + 5.2 * mad) {
				filteredG.add(gValues[j]);
			}
		}

		// Get robust estimates of mu and sigma
		Collections.sort(filteredG);
		
		median = calculateMedian(filteredG);
		double[] answer = new double[2];
		answer[0] = Math.log(median);
		mode = estimateMode2(filteredG, 0, filteredG.size());
		
		// For a lognormal, median = exp(mu) and mode = exp(mu - sigma^2), so log median - log mode
		// equals sigma^2.
		answer[1] = Math.abs(answer[0] - Math.log(mode));
		
		if(verbose) {
			System.out.println("Robust Average GValue parameters: " + answer[0]
							+ " variance: " + answer[1] + " Median: " + median + " mode: " + mode + " num not outliers: " + filteredG.size());
		}

		return answer;
	}

	/**
	 * 
	 * @param values sorted list
	 * @return median value of the list
	 */
	public double calculateMedian(List<Double> values) {
		int n = values.size();
		// The list must be sorted and non-empty. For n = 4 it averages indexes 2 and 1; for n = 5
		// it returns index 2.
		double median = values.get(n/2);
		
		if(n%2 == 0) {
			median = (median + values.get((n/2)-1))/2;
		}
		return median;
	}

	/**
	 * 
	 * @param pValues pValues array, left unchanged
	 * @param threshold
	 * @return Benjamini-Hochberg bound at threshold
	 */
	private double correctPValues(double[] pValues, double threshold) {
		if(pValues.length == 0) {
			return 0.0;
		}
		List<Double> pValsList = new ArrayList<Double>();
		for(int i = 0; i < pValues.length; i++) {
			pValsList.add(pValues[i]);
		}
		
		Collections.sort(pValsList);
		
		// Walks the p-values in ascending order and stops at the first one above threshold*k/m.
		// For m = 4 and sorted {0.001, 0.02, 0.04, 0.3}, 0.001 <= 0.0125 and 0.02 <= 0.025 pass,
		// then 0.04 > 0.0375 stops the walk.
		int k = 1;
		for(double val : pValsList) {
			double t = (threshold * k)/pValues.length;
			if(val > t) {
				break;
			}
			k++;
		}
		// k was advanced once past the last passing value, so it now counts the passing values; in
		// the example k = 2 and the cutoff is 0.05 * 2 / 4 = 0.025.
		k--;
		
		return (threshold * k)/pValues.length;
	}

	/**
	 * The left side of the distribution (the values not above ctr) is retained and the
	 *   right side is discarded to calculate MAD around the center ctr.
	 * 
	 * @param logGValues
	 * @param ctr
	 * @return MAD
	 */
	private double getMADLeft(List<Double> logGValues, double ctr) {
		// Uses only the values at or below ctr, turned into non-negative distances, so high
		// outliers cannot inflate the spread.
		List<Double> values = new ArrayList<Double>();
		for(double d : logGValues) {
			if(d <= ctr) {
				values.add(ctr - d);
			}
		}
		
		Collections.sort(values);
		
		return calculateMedian(values);
	}

	/**
	 * Half-sample mode over the sorted range [start, stop). It keeps narrowing to the tightest
	 * window of half the points until at most three remain. For {1, 4, 5, 6, 10, 20}, windows of 3
	 * span 4, 2, 5 and 14, so it recurses on {4, 5, 6}. Those gaps tie, so the result is 4.5. The
	 * range must be non-empty.
	 */
	public double estimateMode2(List<Double> values, int start, int stop) {
		int n = stop-start;
		if(n == 1) {
			return values.get(start);
		}
		if(n == 2) {
			return (values.get(start) + values.get(start+1))/2;
		}
		if(n == 3) {
			// Mean of the adjacent pair with the smaller gap, the first pair on a tie.
			int s = (values.get(start+1) - values.get(start) <= values.get(start+2) - values.get(start+1)) ? start : start+1;
			return (values.get(s) + values.get(s+1))/2;
		}
		int half = n/2;
		int minI = -1;
		double min = 0.0;
		// The last window ends at stop - 1.
		for(int i = start; i <= stop-half; i++) {
			double diff = values.get(i + half - 1) - values.get(i);
			// The strict comparison keeps the earliest window when spreads tie.
			if((minI == -1) || (diff < min)) {
				min = diff;
				minI = i;
			}
		}
		
		return estimateMode2(values, minI, minI + half);
	}

	/**
	 * Single-pass variant that averages the tightest window of half the sorted values, e.g. {1, 4,
	 * 5, 6} has h = 2 and windows spanning 3, 1 and 1, so the result is (4 + 5) / 2 = 4.5.
	 */
	public double estimateMode(List<Double> filteredG) {
		int h = filteredG.size()/2;
		// A one-element list gives h = 0, so h is raised to 1 to keep one value in the window.
		if(h == 0) {
			h = 1;
		}
		int minI = 0;
		double minD = filteredG.get(h-1) - filteredG.get(0);
		for(int i = 1; i <= filteredG.size()-h; i++) {
			double d = filteredG.get(i+h-1)-filteredG.get(i);
			if(d < minD) {
				minI = i;
				minD = d;
			}
		}
		
		double sum = 0;
		for(int i = minI; i < minI+h; i++) {
			sum += filteredG.get(i);
		}
		
		return sum/h;
	}

	/**
	 * Distance in base pairs from a marker to the nearest causal marker, e.g. a marker at 1000
	 * with causal markers at 4000 and 1500 gives 500.
	 */
	private double calculateDistance(List<Integer> snps, Set<Integer> causalIndexes, int index) {
		if(causalIndexes.size() == 0) {
			return 0.0;
		}
		// No two positions can differ by more than the chromosome length, so this starting value
		// is always replaced by the first causal site.
		double minDistance = chromosomeLength;
		double pos = snps.get(index);
		for(int i : causalIndexes) {
			// A causal marker is at distance zero from itself, so the search can stop early.
			if(i == index) {
				return 0.0;
			}
			double d = Math.abs(pos-snps.get(i));
			if(d < minDistance) {
				minDistance = d;
			}
		}
		return minDistance;
	}

	/**
	 * @return a list of SNP positions, sorted from low to high
	 */
	private List<Integer> makeSNPs() {
		TreeSet<Integer> snps = new TreeSet<Integer>();
		// The set drops repeated draws, so the loop runs until nMarkerSites distinct positions in
		// 1..chromosomeLength exist. It never ends if nMarkerSites exceeds chromosomeLength.
		while(snps.size() < nMarkerSites) {
			snps.add(random.nextInt(chromosomeLength) + 1);
		}
		return new ArrayList<>(snps);
	}

	/**
	 * 
	 * Create artificial segregants using the approximation that recombination frequency per KB is proportional to the average
	 * recombination frequency per centimorgan per KB.
	 * 
	 * @param snps list of snp positions in basepairs from low to high
	 * @return segregants array
	 */
	public boolean[][] makeSegregants(List<Integer> snps) {
		boolean segregants[][] = new boolean[nTotalSegregants][nMarkerSites];
		
		//Start with 50% chance of each allele.
		double changeProbs[] = new double[nMarkerSites];
		
		// changeProbs[j] is the chance that the haplotype switches parent between marker j-1 and
		// marker j. It is computed once and shared by all segregants.
		int lastpos = 0;
		for(int j = 0; j < snps.size(); j++) {
			int pos = snps.get(j);
			double recombP;
			
			// 0.5 at the first marker makes the starting parent a fair coin flip for each
			// segregant.
			if(j == 0) {
				recombP = 0.5;
				changeProbs[j] = recombP;
			}
			else {
				/*
				 * D = p1 - p2, where p1 is total probability of recombination in the parents and p2 is 
				 * total probability of recombination in the offspring adjusted for probability that 
				 * recombination occurs twice at the same place and shifts back to the same allele:
				 * 
				 * D_(i, i+1) = 1/2 * (1 - exp(-2d)) where d is the distance between site i and i+1 in Morgans.
				 * 
				 * Calculate probability d of recombination between i and i+1 given the average number of 
				 * centimorgans per KB:
				 * 
				 *  k = average number of centimorgans (cM) per KB
				 * 
				 *  d = k * (pos_(i+1)-pos_i)/1000 * 1/100
				 * 
				 *  Intuition: The chance of recombination in count against parental value is at least equally likely as the 
				 *  chance that no recombination occurs. Hence p_1 = D + p_2. p_2 is the sum of probabilities of recombination
				 *  occurring twice between i and i+1, and p_1 is the sum of probabilities of recombination occurring 
				 *  once or three times, hence p_1 = p_2 + D.
				*/				
								
				double dKbp = (pos - lastpos)/1000.0;
				// The local rate varies per interval with a standard deviation of 10% of the mean,
				// floored so the distance never becomes zero or negative.
				double cmPerKbp = random.nextGaussian() * avgCMPerKbp * 0.1 + avgCMPerKbp;
				if(cmPerKbp < 0.0001) {
					cmPerKbp = 0.0001;
				}
				double dMorgans = 0.01 * cmPerKbp * dKbp;
				// Haldane mapping: for a 1000 bp gap at 0.37 cM/kbp, dMorgans = 0.0037 and recombP
				// = 0.5 * (1 - exp(-0.0074)), about 0.00369.
				recombP = 0.5 * (1.0 - Math.exp(-2.0 * dMorgans));
				
				// exp of a non-positive number is at most 1, so recombP cannot exceed 0.5; the cap
				// only guards the model's upper bound.
				if(recombP > 0.5) {
					recombP = 0.5;
				}
				changeProbs[j] = recombP;
			}
			
			lastpos = pos;
		}
		
		for(int i = 0; i < nTotalSegregants; i++) {
			boolean nextCall = false;
			for(int j = 0; j < snps.size(); j++) {
				// Each segregant toggles its parent flag independently at every interval, so runs
				// of equal values form linkage blocks.
				if(random.nextDouble() < changeProbs[j]) {
					nextCall = !nextCall;
				}
				segregants[i][j] = nextCall;
			}
		}
		return segregants;
	}
	
	/**
	 * Alternative generator that walks every base pair and can switch with probability avgCMPerKbp
	 * * 1e-5 per base, the Morgans-per-bp rate, recording the current flag at each marker
	 * position.
	 */
	public boolean[][] makeSegregantsPoisson(List<Integer> snps) {
		boolean segregants[][] = new boolean[nTotalSegregants][nMarkerSites];
		
		for(int i = 0; i < nTotalSegregants; i++) {
			boolean nextCall = false;
			Iterator<Integer> snps_it = snps.iterator();
			int next_snp = snps_it.next();
			int count = 0;
			// The walk stops once every marker has been recorded. Positions start at 1, so j = 0
			// only applies the initial coin flip.
			for(int j = 0; (j <= chromosomeLength) && (count < snps.size()); j++) {
				double changeProb = (j > 0) ? avgCMPerKbp * 0.00001 : 0.5;
				if(random.nextDouble() < changeProb) {
					nextCall = !nextCall;
				}
				if(j == next_snp) {
					segregants[i][count] = nextCall;
					if(snps_it.hasNext()) next_snp = snps_it.next();
					count++;
				}
			}
		}
		return segregants;
	}
	
	private Map<Integer, Double> chooseCausalIndexes() {
		Map<Integer, Double> causalIndexes = new TreeMap<Integer, Double>();
		for(int i = 0; i < nCausativeSites; i++) {
			// Causal sites are marker indexes. A repeated draw overwrites the earlier entry, so
			// the map can hold fewer than nCausativeSites sites.
			int nextSite = random.nextInt(nMarkerSites);
			double nextEffect = avgQTLEffect;
			// A single site gets exactly avgQTLEffect; with several sites each effect is drawn
			// from a normal distribution.
			if(nCausativeSites > 1) {
				nextEffect = random.nextGaussian() * stdevQTLEffect + avgQTLEffect;
			}
			// Clamping to [0.5, 0.99] makes the true allele always the favoured one and keeps a
			// small chance for the other.
			if(nextEffect > 0.99) {
				nextEffect = 0.99;
			}
			else if(nextEffect < 0.5) {
				nextEffect = 0.5;
			}
			causalIndexes.put(nextSite,  nextEffect);
		}
		return causalIndexes;
	}

	private boolean[][] select(boolean[][] segregants,
			Map<Integer, Double> causalIndexes, boolean highTail) {
		List<SegregantScore> scores = new ArrayList<SegregantScore>();
		for(int i = 0; i < segregants.length; i++) {
			double scoreSum = 0.0;
			double scoreMax = 0.0;
			double scoreMin = 1.0;
			for(Map.Entry<Integer, Double> entry : causalIndexes.entrySet()) {
				boolean value = segregants[i][entry.getKey()];
				// With effect 0.9, a segregant carrying allele true contributes 0.9 and one
				// carrying false contributes 0.1.
				double contribution = value ? entry.getValue() : 
					1.0 - entry.getValue();
				scoreSum += contribution;
				if(scoreMax < contribution) {
					scoreMax = contribution;
				}
				if(scoreMin > contribution) {
					scoreMin = contribution;
				}
			}
			// Models 0 and 1 use the mean contribution; model 2 uses the weakest site and model 3
			// the strongest.
			double finalScore = scoreSum/causalIndexes.size();
			if(model == 3) {
				finalScore = scoreMax;
			}
			else if(model == 2) {
				finalScore = scoreMin;
			}
			// The measurement noise can push a score outside [0, 1]; in the survival models a
			// score above 1 always survives and one below 0 never does.
			if(stdevPhenotypeMeasure > 0.0) {
				finalScore += random.nextGaussian() * stdevPhenotypeMeasure;
			}
			scores.add(new SegregantScore(i, finalScore));
		}

		List<SegregantScore> filteredScores = new ArrayList<SegregantScore>();
		
		if((model > 0) && (model <= 3)) {
			List<SegregantScore> surviveScores = new ArrayList<SegregantScore>();
			for(SegregantScore sc : scores) {
				double survivalProb = sc.getScore();
				// Survivors are kept in segregant index order, and only the first
				// nSelectedSegregants are used, so the pool can be smaller than requested.
				// makeCounts needs at least one row.
				if(random.nextDouble() < survivalProb) {
					surviveScores.add(sc);
				}
			}
			
			for(int i = 0; (i < nSelectedSegregants) && (i < surviveScores.size()); i++) {
				filteredScores.add(surviveScores.get(i));
			}
		}
		else {
			// Segregants are ordered by the comparator, reversed for the high tail, and the first
			// nSelectedSegregants are taken. This needs nSelectedSegregants <= nTotalSegregants.
			Collections.sort(scores, new SegregantsScoreComparator());
			if(highTail) {
				Collections.reverse(scores);
			}
			for(int i = 0; i < nSelectedSegregants; i++) {
				filteredScores.add(scores.get(i));
			}
		}
		
		// Copies the chosen rows into a new matrix, so later changes to the result do not touch
		// the full segregant set.
		boolean[][] selectedSegregants = new boolean[filteredScores.size()][segregants[0].length];
		for(int i = 0; i < selectedSegregants.length; i++) {
			SegregantScore sc = filteredScores.get(i);
			int k = sc.getIndex();
			for(int j = 0; j < selectedSegregants[0].length; j++) {
				selectedSegregants[i][j] = segregants[k][j];
			}
		}
		
		return selectedSegregants;
	}

	/**
	 * Writes, for each marker, how many of all segregants carry allele false (a0) and allele true
	 * (a1).
	 */
	private void printSegregantCounts(boolean[][] segregants,
			List<Integer> snps, String filename) throws IOException {
		PrintStream out = new PrintStream(filename);
		
		for(int j = 0; j < snps.size(); j++) {
			int pos = snps.get(j);
			int a0 = 0;
			int a1 = 0;
			for(int i = 0; i < segregants.length; i++) {
				if(segregants[i][j]) {
					a1++;
				}
				else {
					a0++;
				}
			}
			out.println("ChrSim\t" + pos + "\t" + a0 + "\t" + a1);
		}
		out.flush();
		out.close();
	}

	/**
	 * Reads land on random markers, so per-marker depth varies around its mean of coverage. For
	 * example, 2500 markers at coverage 100 gives 250000 reads in total.
	 */
	private int[][] makeCounts(boolean[][] selectedSeg) {
		int[][] counts = new int[2][nMarkerSites];
		
		int nReads = nMarkerSites * coverage;
		
		for(int k = 0; k < nReads; k++) {
			// Each read samples one selected segregant uniformly, which models equal pooling of
			// the selected individuals.
			int i = random.nextInt(selectedSeg.length);
			int j = random.nextInt(nMarkerSites);
			boolean val = selectedSeg[i][j];
			// A sequencing error flips the observed allele, so even a fixed marker shows about
			// sequencingErrorRate of the other allele.
			if(random.nextDouble() < sequencingErrorRate) {
				val = !val;
			}
			counts[val ? 1 : 0][j]++;
		}
		
		return counts;
	}

	/**
	 * Writes each causal marker's base-pair position and its effect, converting from marker index
	 * through snps.
	 */
	private void printCausalSites(Map<Integer, Double> causalIndexes, List<Integer> snps, String outFile) throws IOException {
		PrintStream outSites = new PrintStream(outFile);
		for(int i : causalIndexes.keySet()) {
			int realMarkerSite = snps.get(i);
			outSites.println(realMarkerSite + "\t" + causalIndexes.get(i));
		}
		outSites.flush();
		outSites.close();
	}

	/**
	 * Same fields as makeVariants uses: name, position, the two allele labels, total depth and the
	 * count of allele 1.
	 */
	private void printCounts(int counts[][], List<Integer> snps,
			String outFile) throws IOException {
		PrintStream outCounts = new PrintStream(outFile);
		for(int j = 0; j < snps.size(); j++) {
			int total = counts[0][j] + counts[1][j];
			int pos = snps.get(j);
			outCounts.println("ChrSim\t" + pos + "\t0\t1\t" + total + "\t" + counts[1][j]);
		}
		outCounts.flush();
		outCounts.close();
	}

	/**
	 * Writes position, allele-0 count and allele-1 count per marker; these files are the inputs
	 * that runMagwene passes to the external script.
	 */
	private void printCountsMagwene(int counts[][], List<Integer> snps, String outFile) throws IOException {
		PrintStream outCounts = new PrintStream(outFile);
		for(int j = 0; j < snps.size(); j++) {
			int pos = snps.get(j);
			outCounts.println("ChrSim\t" + pos + "\t" + counts[0][j] + "\t" + counts[1][j]);
		}
		outCounts.flush();
		outCounts.close();
	}
}
