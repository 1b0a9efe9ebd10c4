package edu.draleto.hmmSegregants;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the input file adapters: a subclass loads one variant list per sample (and a consolidated
 * list for individually sequenced segregants), then process runs the HMM on each list and writes
 * the results to the output directory.
 */
public abstract class VariantsFileAdapter {

	private String strongParent;
	private String weakParent = null;
	/**
	 * Null means the working directory.
	 */
	private String outputDirectory = null;
	private boolean indSegSequenced = false;
	/**
	 * A value of zero or less scans alpha, as the HMMSegregants command line does by default.
	 */
	private double alphaP = -1.0;
	private int minPoolCoverage = 1;
	private int maxPoolCoverage = Integer.MAX_VALUE;
	private Map<String, List<HMMVariant>> sampleVariants = new LinkedHashMap<String, List<HMMVariant>>();
	private List<HMMVariant> consolidatedVariants = new ArrayList<HMMVariant>();

	protected abstract void loadData(String filename) throws IOException;

	public void process(String filename) throws IOException {
		loadData(filename);
		// Individually sequenced segregants give one consolidated result, and the per-sample lists
		// are then not analyzed.
		if(indSegSequenced) {
			analyze(consolidatedVariants, "consolidated");
			return;
		}
		for(Map.Entry<String, List<HMMVariant>> entry : sampleVariants.entrySet()) {
			String sampleId = entry.getKey();
			// The parents are not pools; with no weak parent set, only the strong parent is
			// skipped.
			if(sampleId.equals(strongParent) || sampleId.equals(weakParent)) continue;
			List<HMMVariant> pool = new ArrayList<HMMVariant>();
			for(HMMVariant variant : entry.getValue()) {
				// Both bounds are inclusive; the defaults 1 and Integer.MAX_VALUE drop only sites
				// with fewer than one read.
				if(variant.getTotalCount() >= minPoolCoverage && variant.getTotalCount() <= maxPoolCoverage) {
					pool.add(variant);
				}
			}
			analyze(pool, sampleId);
		}
	}

	/**
	 * Keeps the sites where exactly one parent carries the alternative allele, turns the sites of
	 * the weak parent to the strong parent's allele, so that a positive posterior always means the
	 * strong parent, and writes the HMM results to name_HMM.out.
	 */
	private void analyze(List<HMMVariant> variants, String name) throws IOException {
		Set<String> strongSites = getCarrierSites(strongParent);
		Set<String> weakSites = getCarrierSites(weakParent);
		List<HMMVariant> informative = new ArrayList<HMMVariant>();
		for(HMMVariant variant : variants) {
			String key = variant.getSeqName()+"\t"+variant.getPosition();
			boolean strong = strongSites.contains(key);
			// Sites carried by both parents or by neither do not tell the parents apart.
			if(strong == weakSites.contains(key)) continue;
			if(strong) {
				informative.add(variant);
			} else {
				// Swapping the alleles and taking the complement count makes the count that of the
				// strong parent's allele; total 50 with 20 alternative reads becomes 30.
				informative.add(new HMMVariant(variant.getSeqName(), variant.getPosition(), variant.getAlternativeAllele(), variant.getReferenceAllele(), variant.getTotalCount(), variant.getTotalCount() - variant.getAlternativeCount()));
			}
		}
		Collections.sort(informative, new HMMVariantComparator());
		HMMSegregants.runHMM(informative, alphaP, 1.0, 3.5e-6);
		// PrintStream truncates an existing file of the same name.
		PrintStream out = new PrintStream(new File(outputDirectory, name+"_HMM.out"));
		// The alpha column is printed only when alpha was scanned.
		HMMSegregants.printResults(informative, out, alphaP <= 0.0);
		out.close();
	}

	/**
	 * Returns the sites where the given parent carries an alternative allele different from the
	 * reference.
	 */
	private Set<String> getCarrierSites(String parent) {
		Set<String> sites = new HashSet<String>();
		List<HMMVariant> variants = getVariants(parent);
		// A parent absent from the file, or a null weak parent, gives no sites, so only the other
		// parent's sites stay informative.
		if(variants == null) return sites;
		for(HMMVariant variant : variants) {
			String alt = variant.getAlternativeAllele();
			// A null alternative allele, or one equal to the reference, means the parent does not
			// carry the site.
			if(alt != null && !alt.equals(variant.getReferenceAllele())) {
				// Sequence name and position joined by a tab, the same key analyze builds.
				sites.add(variant.getSeqName()+"\t"+variant.getPosition());
			}
		}
		return sites;
	}

	public List<HMMVariant> getVariants(String sampleId) {
		return sampleVariants.get(sampleId);
	}

	/**
	 * Replaces any earlier list of the sample; the map keeps insertion order, which sets the order
	 * process writes the samples.
	 */
	public void setSampleVariants(String sampleId, List<HMMVariant> variants) {
		sampleVariants.put(sampleId, variants);
	}

	public void setConsolidatedVariants(List<HMMVariant> consolidatedVariants) {
		this.consolidatedVariants = consolidatedVariants;
	}

	public String getStrongParent() {
		return strongParent;
	}

	public void setStrongParent(String strongParent) {
		this.strongParent = strongParent;
	}

	public String getWeakParent() {
		return weakParent;
	}

	public void setWeakParent(String weakParent) {
		this.weakParent = weakParent;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	public void setIndSegSequenced(boolean indSegSequenced) {
		this.indSegSequenced = indSegSequenced;
	}

	public void setAlphaP(double alphaP) {
		this.alphaP = alphaP;
	}

	public int getMinPoolCoverage() {
		return minPoolCoverage;
	}

	public void setMinPoolCoverage(int minPoolCoverage) {
		this.minPoolCoverage = minPoolCoverage;
	}

	public void setMaxPoolCoverage(int maxPoolCoverage) {
		this.maxPoolCoverage = maxPoolCoverage;
	}

}
