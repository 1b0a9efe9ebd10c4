/*
 * Checks that wrapping a CalledSNV keeps its base and genotype indices and turns the call
 * probability into an integer quality.
 */
package net.sf.beltario.variants;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LightweightCalledSNVTest {

	@Test
	public void snapshotScoresTheGenotypeError() {
		LightweightCalledSNV snv = new LightweightCalledSNV(new CalledSNV((byte)0, (byte)2, (byte)1, 0.99));
		assertEquals(0, snv.getRefBaseIdx());
		assertEquals(2, snv.getAltBaseIdx());
		assertEquals(1, snv.getGenotype());
		// The error 1 - 0.99 = 0.01 is expected as quality 20, and a probability of 1.0, with no
		// error, as 255.
		assertEquals(20, snv.getQuality());
		assertEquals(255, new LightweightCalledSNV(new CalledSNV((byte)1, (byte)3, (byte)2, 1.0)).getQuality());
	}
}
