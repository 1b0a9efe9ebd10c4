/*
 * Writes a small VCF file to a temporary folder, reads it back with VCFFileReader and checks the
 * sample ids, the site fields, and each sample's genotype and allele-depth report. The first
 * record is multiallelic with GT:AD and covers homozygous reference, phased homozygous
 * alternative, a phased heterozygote with a missing depth, a missing genotype and a column that
 * omits AD. The second record is biallelic with GT only and mixes haploid and diploid calls.
 * Records come from one iterator in file order.
 */
package net.sf.beltario.variants.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.beltario.variants.CalledGenomicVariant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VCFFileReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsGenotypesAndDepths() throws Exception {
		File vcf = folder.newFile("calls.vcf");
		PrintWriter out = new PrintWriter(vcf);
		out.println("##fileformat=VCFv4.2");
		out.println("##FORMAT=<ID=GT,Number=1,Type=String>");
		out.println("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tA\tB\tC\tD\tE");
		out.println("chr1\t100\t.\tA\tG,T\t.\t.\t.\tGT:AD\t0/0:9,1,0\t1|1:0,7\t0|2:.\t./.:3,3,0\t1/1");
		out.println("chr2\t200\t.\tC\tT\t.\t.\t.\tGT\t0\t1\t.\t0/1\t1");
		// Closing flushes the writer, so the reader sees every line written above.
		out.close();
		VCFFileReader reader = new VCFFileReader(vcf.getAbsolutePath());
		// Sample ids are the header columns after FORMAT, in their order.
		assertEquals(Arrays.asList("A", "B", "C", "D", "E"), reader.getSampleIds());
		Iterator<VCFRecord> it = reader.iterator();
		VCFRecord record = it.next();
		assertEquals("chr1", record.getVariant().getSequenceName());
		assertEquals(100, record.getVariant().getFirst());
		// The alleles array joins REF with the comma-separated ALT list, so index 0 is the
		// reference.
		assertArrayEquals(new String[] {"A", "G", "T"}, record.getVariant().getAlleles());
		assertFalse(record.getVariant().isBiallelic());
		List<CalledGenomicVariant> calls = record.getCalls();
		assertTrue(calls.get(0).isHomozygousReference());
		// AD 9,1,0 maps its counts onto the alleles A, G and T in order.
		assertEquals(9, calls.get(0).getCallReport().getCount("A"));
		assertEquals(1, calls.get(0).getCallReport().getCount("G"));
		assertFalse(calls.get(1).isHomozygousReference());
		assertTrue(calls.get(1).isHomozygous());
		// An AD listing fewer alleles than the site has gives 0 for the others.
		assertEquals(0, calls.get(1).getCallReport().getCount("T"));
		assertFalse(calls.get(2).isHomozygous());
		// The AD value "." is expected to give no report at all rather than zero counts.
		assertNull(calls.get(2).getCallReport());
		assertFalse(calls.get(3).isHomozygous());
		assertFalse(calls.get(3).isHomozygousReference());
		// A FORMAT field missing at the end of a sample's column gives no report.
		assertNull(calls.get(4).getCallReport());
		record = it.next();
		assertTrue(record.getVariant().isBiallelic());
		assertEquals("C", record.getVariant().getReference());
		calls = record.getCalls();
		assertTrue(calls.get(0).isHomozygousReference());
		assertTrue(calls.get(1).isHomozygous());
		assertFalse(calls.get(1).isHomozygousReference());
		// Haploid missing, then a heterozygous diploid call.
		assertFalse(calls.get(2).isHomozygous() || calls.get(2).isHomozygousReference());
		assertFalse(calls.get(3).isHomozygous() || calls.get(3).isHomozygousReference());
		assertNull(calls.get(4).getCallReport());
		assertFalse(it.hasNext());
		reader.close();
	}
}
