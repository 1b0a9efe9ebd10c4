/*
 * Scores ordered variant sites with a three-state hidden Markov model (parent 1, parent 2,
 * background), working in base-10 logs. Each state emits by a beta-binomial on read counts, and
 * the chance of staying in a state decays with distance between sites. runHMM fits background beta
 * parameters, then for each phenotype alpha rebuilds the models with loadModels and calls
 * calculateForward then calculateBackward. On the last of five rounds saveResults writes
 * posteriors into the shared HMMVariant objects, which printResults then prints.
 */
package edu.draleto.hmmSegregants;

import JSci.maths.ExtraMath;
import JSci.maths.SpecialMath;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class HMMSegregants {

	private String seqName;
	/**
	 * Parallel per-site lists: index i of each holds the three states of the same variant.
	 * transitions.get(i-1) is the stay probability from site i-1 to site i, so that list has one
	 * entry fewer.
	 */
	private List<HMMState> parent1States = new ArrayList<HMMState>();
	private List<HMMState> parent2States = new ArrayList<HMMState>();
	private List<HMMState> backgroundStates = new ArrayList<HMMState>();
	private List<Double> transitions = new ArrayList<Double>();
	/**
	 * Static cap on total read count used by loadModels; the -s option in main changes it for
	 * every model.
	 */
	private static int numSegregants = 10000;
	
	public HMMSegregants(String seqName) {
		this.seqName = seqName;
	}

	/**
	 * Groups consecutive variants sharing a sequence name into one model, so the input order sets
	 * the site order; every model gets at least one site.
	 */
	public static List<HMMSegregants> loadModels(List<HMMVariant> variants, BetaParameter paramsP, BetaParameter paramsB, double r) throws IOException {
		List<HMMSegregants> models = new ArrayList<HMMSegregants>();
		HMMSegregants model = null;
		for(HMMVariant variant : variants) {
			String seqName = variant.getSeqName();
			int position = variant.getPosition();
			int totalCount = variant.getTotalCount();
			int altCount = variant.getAlternativeCount();
			// A change of name from the previous variant starts a new model, so a name that
			// reappears after another name yields a second, separate model.
			if(model==null || !model.seqName.equals(seqName)) {
				model = new HMMSegregants(seqName);
				models.add(model);
			}
			// Keeps the fraction while capping: with cap 10000, total 20000 and alternative count
			// 5000 become 10000 and 2500.
			if(totalCount > numSegregants) {
				altCount = (int)Math.round((double)altCount*numSegregants/(double)totalCount);
				totalCount = numSegregants;	
			}
			HMMState sP1 = buildState(variant, paramsP, totalCount, altCount);
			// Parent 2 scores the reference count with the same phenotype parameters, mirroring
			// parent 1 around the fraction 0.5.
			HMMState sP2 = buildState(variant, paramsP, totalCount, totalCount - altCount);
			HMMState sB = buildState(variant, paramsB, totalCount, altCount);
			model.parent1States.add(sP1);
			model.parent2States.add(sP2);
			model.backgroundStates.add(sB);
			if(model.parent1States.size()>1) {
				double transition = 0.9999;
				// A distance of zero or less leaves the default 0.9999.
				double distance = position - model.parent1States.get(model.parent1States.size()-2).getPosition();
				if(distance > 0) {
					// With r 3.5e-06 and 100000 bases, exp(-0.35) is about 0.70.
					transition = Math.exp(-distance*r);
				}
				// At 1000000 bases exp(-3.5) is about 0.03, which the floor raises to 0.5.
				model.transitions.add(Math.max(0.5, transition));
			}
		}
		return models;
	}

	/**
	 * Emission is the log10 beta-binomial probability C(n,k)·B(alpha+k, beta+n−k)/B(alpha,beta) of
	 * k alternative reads out of n.
	 */
	private static HMMState buildState(HMMVariant variant, BetaParameter params, int totalCount, int altCount) {
		double downsampledTotal = 100;
		double downsampledAlt = downsampledTotal*(double)altCount/(double)totalCount;
		// Totals above 100 are scaled to 100 reads, e.g. 400 with 100 alternative becomes 100 with
		// 25, so the emission uses at most 100 reads.
		if(totalCount > downsampledTotal) {
			totalCount = (int)Math.round(downsampledTotal);
			altCount = (int)Math.round(downsampledAlt);
		}
		double alpha = params.getAlpha();
		double beta = params.getBeta();
		double beta1 = SpecialMath.beta(alpha + (double)altCount, beta + (double)totalCount - (double)altCount);
		double beta2 = SpecialMath.beta(alpha, beta);
		double binomialCoeff = ExtraMath.binomial((double)totalCount, (double)altCount);
		HMMState state = new HMMState(variant, Math.log10(binomialCoeff*beta1/beta2));
		return state;
	}

	/**
	 * Columns per line are sequence name, position, reference allele, alternative allele, total
	 * count and alternative count.
	 */
	public static List<HMMVariant> loadVariants(String filename) throws IOException {
		//We assume this file is ordered by position
		List<HMMVariant> variants = new ArrayList<HMMVariant>();
		FileInputStream fis = new FileInputStream(filename);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		String line = in.readLine();
		// Regex for one tab or one space; two separators in a row give an empty field that shifts
		// later columns.
		String separator = "\t| ";
		while(line!=null) {
			String[] items = line.split(separator);
			String seqName = items[0];
			int position = Integer.parseInt(items[1]);
			int totalCount = Integer.parseInt(items[4]);
			int altCount = Integer.parseInt(items[5]);
			variants.add(new HMMVariant(seqName, position, items[2], items[3], totalCount, altCount));
			line = in.readLine();
		}
		fis.close();
		return variants;
	}
	
	/**
	 * forward(i) sums, over the three states at i-1, their forward value, their emission and the
	 * transition into state i. A state's own emission is therefore not part of its forward value.
	 */
	public void calculateForward() {
		double l1 = Math.log10(1.0/3.0);
		parent1States.get(0).setForwardLogProb(l1);
		parent2States.get(0).setForwardLogProb(l1);
		backgroundStates.get(0).setForwardLogProb(l1);
		for(int i=1;i<parent1States.size();i++) {
			HMMState sP1 = parent1States.get(i-1);
			double lp1 = sP1.getForwardLogProb() + sP1.getEmissionLogProb();
			HMMState sP2 = parent2States.get(i-1);
			double lp2 = sP2.getForwardLogProb() + sP2.getEmissionLogProb();
			HMMState sB = backgroundStates.get(i-1);
			double lb = sB.getForwardLogProb() + sB.getEmissionLogProb();
			double transitionEq = transitions.get(i-1);
			// Staying gets t and each of the two switches gets (1−t)/2; with t 0.9999 these are
			// about -0.00004 and -4.30 in log10.
			double ltEq = Math.log10(transitionEq);
			double ltD = Math.log10((1-transitionEq)/2.0);
			//Going to p1
			double sTemp = logSum(lp1 + ltEq, lp2 + ltD);
			parent1States.get(i).setForwardLogProb(logSum(sTemp, lb + ltD));
			// A NaN, or a value above zero (no log of a probability can be), stops the run with
			// the position and the intermediate terms.
			if(Double.isNaN(parent1States.get(i).getForwardLogProb())){
				throw new RuntimeException("Not a number in Parent1 "+parent1States.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
			if(parent1States.get(i).getForwardLogProb()>0){
				throw new RuntimeException("Positive number for a logProb in Parent1 "+parent1States.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
			//Going to p2
			sTemp = logSum(lp1 + ltD, lp2 + ltEq);
			parent2States.get(i).setForwardLogProb(logSum(sTemp, lb + ltD));
			if(Double.isNaN(parent2States.get(i).getForwardLogProb())){
				throw new RuntimeException("Not a number in Parent2 "+parent2States.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
			if(parent2States.get(i).getForwardLogProb()>0){
				throw new RuntimeException("Positive number for a logProb in Parent2 "+parent2States.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
			//Going to b
			sTemp = logSum(lp1 + ltD, lp2 + ltD);
			backgroundStates.get(i).setForwardLogProb(logSum(sTemp, lb + ltEq));
			if(Double.isNaN(backgroundStates.get(i).getForwardLogProb())){
				throw new RuntimeException("Not a number in background "+parent1States.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
			if(backgroundStates.get(i).getForwardLogProb()>0){
				throw new RuntimeException("Positive number for a logProb in background "+backgroundStates.get(i).getVariant().getPosition()+" "+lp1+" "+lp2+" "+lb+" "+sTemp+" "+ltEq+" "+ltD);
			}
		}
	}
	
	/**
	 * log10(10^a + 10^b) = a + log10(1 + 10^(b−a)); e.g. logSum(-2, -2) = -2 + log10(2) ≈ -1.70.
	 */
	public double logSum(double log1, double log2) {		
		return log1 + Math.log10(1.0 + Math.pow(10, log2 - log1));
	}
	
	/**
	 * The last site starts at log10(1) = 0, and backward(i) sums over the states at i+1 using
	 * transitions.get(i). Forward plus backward plus emission at a site then gives that state's
	 * joint log10 value.
	 */
	public void calculateBackward() {
		int last = parent1States.size()-1;
		parent1States.get(last).setBackwardLogProb(0.0);
		parent2States.get(last).setBackwardLogProb(0.0);
		backgroundStates.get(last).setBackwardLogProb(0.0);
		for(int i=last-1;i>=0;i--) {
			HMMState sP1 = parent1States.get(i+1);
			double lp1 = sP1.getBackwardLogProb() + sP1.getEmissionLogProb();
			HMMState sP2 = parent2States.get(i+1);
			double lp2 = sP2.getBackwardLogProb() + sP2.getEmissionLogProb();
			HMMState sB = backgroundStates.get(i+1);
			double lb = sB.getBackwardLogProb() + sB.getEmissionLogProb();
			double transitionEq = transitions.get(i);
			double ltEq = Math.log10(transitionEq);
			double ltD = Math.log10((1-transitionEq)/2.0);
			//Going to p1
			double sTemp = logSum(lp1 + ltEq, lp2 + ltD);
			parent1States.get(i).setBackwardLogProb(logSum(sTemp, lb + ltD));
			//Going to p2
			sTemp = logSum(lp1 + ltD, lp2 + ltEq);
			parent2States.get(i).setBackwardLogProb(logSum(sTemp, lb + ltD));
			//Going to b
			sTemp = logSum(lp1 + ltD, lp2 + ltD);
			backgroundStates.get(i).setBackwardLogProb(logSum(sTemp, lb + ltEq));
		}
	}
	
	/**
	 * Needs both passes to have run. It picks sites whose background joint value is strictly above
	 * both parent values.
	 */
	public List<HMMVariant> getBackgroundVariants() {
		List<HMMVariant> answer = new ArrayList<HMMVariant>();
		for(int i=0;i<parent1States.size();i++) {
			HMMState sP1 = parent1States.get(i);
			HMMState sP2 = parent2States.get(i);
			HMMState sB = backgroundStates.get(i);
			double lp1 = sP1.getForwardLogProb() + sP1.getBackwardLogProb() + sP1.getEmissionLogProb();
			double lp2 = sP2.getForwardLogProb() + sP2.getBackwardLogProb() + sP2.getEmissionLogProb();
			double lb = sB.getForwardLogProb() + sB.getBackwardLogProb() + sB.getEmissionLogProb();
			if( lb>lp1 && lb>lp2 ) {
				answer.add(sB.getVariant());
			}
		}
		return answer;
	}
	
	public void saveResults(BetaParameter paramsP) {
		for(int i=0;i<parent1States.size();i++) {
			HMMState sP1 = parent1States.get(i);
			HMMState sP2 = parent2States.get(i);
			HMMState sB = backgroundStates.get(i);
			HMMVariant variant = sP1.getVariant();
			double lp1 = sP1.getForwardLogProb() + sP1.getBackwardLogProb() + sP1.getEmissionLogProb();
			double lp2 = sP2.getForwardLogProb() + sP2.getBackwardLogProb() + sP2.getEmissionLogProb();
			double lb = sB.getForwardLogProb() + sB.getBackwardLogProb() + sB.getEmissionLogProb();
			//Avoid overflow getting the posteriors
			double lMax = Math.max(lp1, lp2);
			lMax = Math.max(lMax, lb);
			double lp1M = lp1 - lMax;
			double lp2M = lp2 - lMax;
			double lbM = lb - lMax;
			// E.g. lp1 -400, lp2 -402 and lb -405 give 1, 0.01 and 0.00001, so pp1 ≈ 0.99 and pp2
			// ≈ 0.0099.
			double np1 = Math.pow(10, lp1M);
			double np2 = Math.pow(10, lp2M);
			double nb = Math.pow(10, lbM);
			double pp1 = np1/(np1+np2+nb);
			double pp2 = np2/(np1+np2+nb);
			// Signed result: the parent-1 posterior, or the parent-2 posterior negated when that
			// is larger, so -0.97 means 0.97 for parent 2.
			double p = (pp1);
			if(pp2 > pp1) {
				p = -pp2;
			}
			double absP = Math.abs(p);
			// Writes when no alpha is stored yet, or when |p| reaches 0.95 at a larger alpha.
			// Since alpha rises through the sweep, a variant keeps the largest alpha reaching
			// 0.95, else the first alpha.
			if(variant.getAlpha()==0.0||(absP >= 0.95 && paramsP.getAlpha() > variant.getAlpha())) {
				variant.setLogPosteriorP1(lp1);
				variant.setLogPosteriorP2(lp2);
				variant.setLogPosteriorB(lb);
				variant.setPosteriorProbability(p);
				variant.setAlpha(paramsP.getAlpha());
			}
		}
	}
	
	public static void runHMM(List<HMMVariant> variants, double alphaP, double betaP, double r) throws IOException {
		BetaParametersEstimator estimator = new BetaParametersEstimator();
		BetaParameter paramsB = estimator.estimateParameters(variants);
		// Background estimates that are NaN (fewer than two variants with coverage 10x or more),
		// below 1 or too asymmetric fall back to a symmetric beta of 5 and 5.
		if(Double.isNaN(paramsB.getAlpha())||paramsB.getAlpha()<1.0||paramsB.getBeta()<1.0||Math.abs(paramsB.getAlpha()-paramsB.getBeta())>10) {
			System.err.println("WARN: Initial estimates of background parameters alpha: "+paramsB.getAlpha()+" and beta: "+paramsB.getBeta()+" are skewed. Using default parameters");
			paramsB = new BetaParameter(5,5);
		}
		System.err.println("Alpha background: "+paramsB.getAlpha()+" Beta background: "+paramsB.getBeta());
		// Without a positive -a value the sweep runs alpha 5 to 50 in steps of 1 (46 values).
		double alphaP_min = 5.0;
		double alphaP_max = 50.0;
		if(alphaP>0.0) {
			alphaP_min = alphaP_max = alphaP;
		}
		for(double a=alphaP_min;a<=alphaP_max;a++) {
			BetaParameter paramsP = new BetaParameter(a, betaP);
			System.err.println("Alpha phenotype: "+paramsP.getAlpha()+" Beta phenotype: "+paramsP.getBeta());
			int nIters = 5;
			for(int iter=0;iter<nIters;iter++) {
				List<HMMSegregants> models = loadModels(variants, paramsP, paramsB, r);
				List<HMMVariant> variantsB = new ArrayList<HMMVariant>();
				for(HMMSegregants hmm : models) {
					hmm.calculateForward();
					hmm.calculateBackward();
					// Earlier rounds, and only for the first alpha, gather background-called sites
					// to refit paramsB, which stays fixed for every later alpha.
					if(iter==nIters-1) {
						hmm.saveResults(paramsP);
					} else {
						if(a==alphaP_min) {
							variantsB.addAll(hmm.getBackgroundVariants());
						}
					}
				}
				// A refit needs more than 30 background sites and must pass the same check as the
				// initial fit, else the previous parameters stay.
				if(variantsB.size() > 30) {
					BetaParameter paramsB2 = estimator.estimateParameters(variantsB);
					if(Double.isNaN(paramsB2.getAlpha())||paramsB2.getAlpha()<1.0||paramsB2.getBeta()<1.0||Math.abs(paramsB2.getAlpha()-paramsB2.getBeta())>10) {
						System.err.println("WARN: Estimated params for background alpha: "+paramsB2.getAlpha()+" and beta: "+paramsB2.getBeta()+" are skewed. Keeping previous parameters");
					} else {
						paramsB = paramsB2;
						System.err.println("Alpha background: "+paramsB.getAlpha()+" Beta background: "+paramsB.getBeta());
					}
				}
			}
		}
	}
	
	/**
	 * Prints six input columns, three joint log10 values, the signed posterior and, if asked, the
	 * stored alpha.
	 */
	public static void printResults(List<HMMVariant> variants, PrintStream out, boolean printAlpha) {
		for(HMMVariant variant : variants) {
			out.print(variant.getSeqName()+"\t"+variant.getPosition()+"\t"+variant.getReferenceAllele()+"\t"+variant.getAlternativeAllele());
			out.print("\t"+variant.getTotalCount()+"\t"+variant.getAlternativeCount());
			out.print("\t"+variant.getLogPosteriorP1()+"\t"+variant.getLogPosteriorP2()+"\t"+variant.getLogPosteriorB());
			out.print("\t"+variant.getPosteriorProbability());
			if(printAlpha) out.print("\t"+variant.getAlpha());
			out.println();
		}
	}

	/**
	 * Each of -a, -b, -r and -s (any case) takes the next argument. Another dash argument is
	 * skipped alone, and the first argument not starting with '-' names the variant file.
	 */
	public static void main(String[] args) throws Exception {
		int i=0;
		double alphaP = -1.0;
		double betaP = 1.0;
		double r = 3.5e-06;
		for(;i<args.length && (args[i].charAt(0) == '-');i++) {
			if ("-a".equalsIgnoreCase(args[i])) {
				alphaP = Double.parseDouble(args[++i]);
			} else if ("-b".equalsIgnoreCase(args[i])) {
				betaP = Double.parseDouble(args[++i]);
			} else if ("-r".equalsIgnoreCase(args[i])) {
				r = Double.parseDouble(args[++i]);
			} else if ("-s".equalsIgnoreCase(args[i])) {
				numSegregants = Integer.parseInt(args[++i]);
			}
		}
		List<HMMVariant> variants = loadVariants(args[i]);
		runHMM(variants, alphaP, betaP, r);
		printResults(variants, System.out, alphaP<=0.0);
	}
	
}
