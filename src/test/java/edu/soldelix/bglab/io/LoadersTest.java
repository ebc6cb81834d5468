/*
 * Checks the io package's loaders and readers. The inputs are the data set that TestData built and
 * small files that each test writes. The tests cover the organism data files, the ID lists that
 * map gene names and synonyms to gene indices, blank-line-separated motif lists and the synonym
 * checker's report. Reports printed to standard output are captured and restored in finally.
 */
package edu.soldelix.bglab.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.TestData;
import edu.soldelix.bglab.motif.MotifList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

public class LoadersTest {

	/**
	 * Each line of this list is "name\tindex", such as "G12\t12".
	 */
	private static final String IDS = "data/geneLists/" + TestData.ORGANISM + "_IDs.txt";

	@Test
	public void organismLoaderWritesTheDataSet() throws Exception {
		// There is one upstream sequence per gene, and gene 1 carries AP1. The parameter file must
		// record the 100-base gene length.
		List<String> genes = TestData.lines("data/genomes/" + TestData.ORGANISM + "_upstreamSequences.raw");
		assertEquals(80, genes.size());
		assertTrue(genes.get(0).contains(TestData.AP1));
		assertTrue(TestData.lines(IDS).contains("G12\t12"));
		assertTrue(TestData.lines("data/params/" + TestData.ORGANISM + ".param").contains("seq.gene.length = 100"));
	}

	@Test
	public void organismLoaderMergesRepeatedRecordsAndPassesOverAnEmptyFile() throws Exception {
		String gene = "acgtacgtacgtacgtacgtaaccggtt\n";
		// G1 S1 appears twice, and x3 also names a record of its own. The empty Emptyus file must
		// not stop the run, since the pattern loads both organisms.
		TestData.write("FASTA/genomes/Dupus_x.fasta", ">G1 S1\n" + gene + ">G1 S1\n" + gene + ">A2 X3\n" + gene + ">x3\n" + gene);
		TestData.write("FASTA/genomes/Emptyus_x.fasta", "");
		OrganismLoader.main(new String[] { "(Dupus|Emptyus).*" });
		// The repeated record keeps its synonym, and x3 moves to the record that names it first.
		assertEquals(List.of("G1\t1", "S1\t1", "A2\t2", "x3\t3"), TestData.lines("data/geneLists/Dupus_x_IDs.txt"));
	}

	@Test
	public void motifListsAreEachFreeOfDuplicates() throws Exception {
		// The blank line splits the input into two lists, and each list's repeated motif collapses
		// to one.
		MotifList[] lists = FileReaders.readMotifLists(TestData.write("lists.txt", "acgt\nacgt\n\nccgg\nccgg\n").getPath());
		assertEquals(1, lists[0].size());
		assertEquals(1, lists[1].size());
	}

	@Test
	public void synonymLoaderMergesSynonymsAndKeepsABackup() throws Exception {
		new File(TestData.ROOT, "FASTA/synonyms").mkdirs();
		// The synonyms file gives gene G30 two more names, ALPHA30 and A30.
		TestData.write("FASTA/synonyms/Testus_organismus.txt", "G30\tALPHA30 A30\n");
		SynonymLoader.main(new String[] { "Testus.*" });
		List<String> ids = TestData.lines(IDS);
		assertTrue(ids.contains("ALPHA30\t30") && ids.contains("A30\t30") && ids.contains("G1\t1"));
		// The new synonyms must be merged without losing existing names such as G1. The previous
		// list must be kept as ".old".
		assertTrue(new File(TestData.ROOT, IDS + ".old").exists());
	}

	@Test
	public void synonymCheckerReportsBadLinesAndReusedSynonyms() throws Exception {
		File ids = new File(TestData.ROOT, "data/geneLists/Checkus_IDs.txt");
		TestData.write("data/geneLists/Checkus_IDs.txt", "A\t1\nnot a gene line\nA\t2\n");
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			SynonymChecker.main(new String[] { "Checkus" });
		} finally {
			System.setOut(out);
			// Deleting the file in finally keeps the Checkus list out of geneLists for later
			// tests.
			ids.delete();
		}
		String report = captured.toString();
		assertTrue(report, report.contains("Problem parsing line 2"));
		assertTrue(report, report.contains("duplicate synonym"));
	}
}
