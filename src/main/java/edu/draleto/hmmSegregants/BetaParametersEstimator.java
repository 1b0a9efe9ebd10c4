/*
 * Fits a beta distribution to the alternative-allele fractions of the variants by the method of
 * moments. It uses only sites with coverage of at least 20, or at least 10 when fewer than a tenth
 * of the list (integer division) pass 20x.
 */
package edu.draleto.hmmSegregants;

import java.util.List;

public class BetaParametersEstimator {

	public BetaParameter estimateParameters(List<HMMVariant> variants) {
		double sum = 0.0;
		double sum2 = 0.0;
		double n = 0.0;
		for(HMMVariant variant : variants) {
			if(variant.getTotalCount() >= 20) {
				double x = (double)variant.getAlternativeCount()/variant.getTotalCount();
				sum += x;
				sum2 += x*x;
				n++;
			}
		}
		if(n < variants.size()/10) {
			System.err.println("WARN: Only "+n+" variants have coverage 20x or more. Reestimating betaparameters with minimum coverage 10");
			//Start over so that variants with coverage 20x or more are not counted twice
			sum = 0.0;
			sum2 = 0.0;
			n = 0.0;
			for(HMMVariant variant : variants) {
				if(variant.getTotalCount() >= 10) {
					double x = (double)variant.getAlternativeCount()/variant.getTotalCount();
					sum += x;
					sum2 += x*x;
					n++;
				}
			}
		}
		double avg = sum/n;
		double variance = (sum2 - n*avg*avg)/(n-1);
		// Flooring the variance caps term at avg(1−avg)/0.01 − 1, so at most 24 when the mean is
		// 0.5.
		if(variance < 0.01) {
			variance = 0.01;
		}
		System.err.println("Average: "+avg+" Variance: "+variance);
		// With mean 0.5 and variance 0.01, term = 0.25/0.01 − 1 = 24, so alpha = beta = 12.
		double term = avg*(1.0 - avg)/variance - 1.0;
		double alpha = avg*term;
		double beta = (1.0 - avg)*term;
		return new BetaParameter(alpha, beta);
	}
	
}
