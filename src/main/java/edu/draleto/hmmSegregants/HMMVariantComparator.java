/*
 * Orders variants by sequence name, then ascending position, the order loadModels groups by.
 */
package edu.draleto.hmmSegregants;

import java.util.Comparator;

class HMMVariantComparator implements Comparator<HMMVariant> {
	
	@Override
	public int compare(HMMVariant v0, HMMVariant v1) {
		int c1 = v0.getSeqName().compareTo(v1.getSeqName());
		if(c1 !=0 ) {
			return c1;
		}
		return v0.getPosition()-v1.getPosition();
	}
	
}
