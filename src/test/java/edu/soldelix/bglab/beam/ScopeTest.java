/*
 * Starts the searches through their command-line entry points: Scope.main, PRISM.main and drivers
 * chosen with -did. Each run uses TestData's planted genes and writes into its own subdirectory,
 * named through root(), so runs that share the organism's parameter file do not read each other's
 * output. Most checks take the first line of a result file, which is the top-ranked motif, and
 * test it with TestData.matches against the planted sequence. A few tests capture standard output
 * instead, and one builds PhiScoreDriver directly to score a file of motifs.
 */
package edu.soldelix.bglab.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.TestData;

import edu.soldelix.bglab.util.UberProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.Test;

/**
 * The searches as their users start them, on the planted motifs of TestData.
 */
public class ScopeTest {

	private static final String PF = TestData.ORGANISM + ".param";

	/**
	 * The path ends in "/", so callers append file names straight onto it, as in root("") +
	 * "prism.txt".
	 */
	private static String root(String name) {
		return new File(TestData.ROOT, name).getPath() + "/";
	}

	@Test
	public void keyGroupFindsItsPlantedMotif() throws Exception {
		// The key group AP1 is the regulon of genes 1 to 10 that TestData listed. Besides
		// AP1_SCOPE.txt, the run must leave a BEAM, a PRISM and a SPACER result file.
		Scope.main(new String[] { "-pf", PF, "-sgs", "key", "-sgi", "AP1", "-root", root("key") });
		List<String> scope = TestData.lines("key/AP1_SCOPE.txt");
		assertTrue(scope.get(0), TestData.matches(scope.get(0), TestData.AP1));
		for (String section : new String[] { "BEAM", "PRISM", "SPACER" })
			assertTrue(section, new File(TestData.ROOT, "key/AP1_" + section + ".txt").exists());
	}

	@Test
	public void keyFileGroupsEachFindTheirOwnMotif() throws Exception {
		// keys.txt names the AP1 and CCG groups. Each group writes its own <group>_SCOPE.txt, and
		// its top line must match that group's own planted motif.
		Scope.main(new String[] { "-pf", PF, "-sgs", "keyFile", "-sgi", "keys.txt", "-t", "2", "-root",
				root("keys") });
		String ap1 = TestData.lines("keys/AP1_SCOPE.txt").get(0), ccg = TestData.lines("keys/CCG_SCOPE.txt").get(0);
		assertTrue(ap1, TestData.matches(ap1, TestData.AP1));
		assertTrue(ccg, TestData.matches(ccg, TestData.CCG));
	}

	@Test
	public void fastaGroupFindsItsPlantedMotif() throws Exception {
		// The group is read from ap1.fasta, which holds genes 1 to 10 only. "-id fasta" makes the
		// output file fasta_SCOPE.txt.
		Scope.main(new String[] { "-pf", PF, "-sgs", "fastaFile", "-sgi", new File(TestData.ROOT, "ap1.fasta").getPath(),
				"-scorer", "OccurrenceScorer", "-id", "fasta", "-root", root("fasta") });
		String best = TestData.lines("fasta/fasta_SCOPE.txt").get(0);
		assertTrue(best, TestData.matches(best, TestData.AP1));
	}

	@Test
	public void prismFindsThePlantedMotifAndListsItsHits() throws Exception {
		String fasta = new File(TestData.ROOT, "ap1.fasta").getPath();
		String background = TestData.ORGANISM + "_upstreamSequences.raw";
		// The first run ranks motifs. The second run, with "-l" and AP1's sequence, writes that
		// motif's hits instead.
		PRISM.main(new String[] { "-b", background, "-o", root("") + "prism.txt", fasta });
		String best = TestData.lines("prism.txt").get(0);
		assertTrue(best, TestData.matches(best, TestData.AP1));
		PRISM.main(new String[] { "-b", background, "-o", root("") + "hits.txt", "-l", TestData.AP1, fasta });
		List<String> hits = TestData.lines("hits.txt");
		hits.removeIf(String::isEmpty);
		// Blank lines are dropped first, so only hit lines are counted: one per gene of ap1.fasta.
		// The third comma-separated field of each hit holds "start to end".
		assertEquals(10, hits.size());
		// Each hit is placed from the right end of its 100-base gene, the last base being -1.
		for (String hit : hits)
			for (String position : hit.split(",")[2].split(" to "))
				assertTrue(hit, Integer.parseInt(position) < 0 && Integer.parseInt(position) >= -100);
	}

	@Test
	public void everyOtherDriverWritesItsResults() throws Exception {
		// drivers and outputs pair by index. Both "-pf" files are given so that ml.param's
		// motif.core.file is set for MLDriver. Each run must leave a non-empty output file.
		String[] drivers = { "BiologicalBeamDriver", "ScoreKnownsDriver", "FASTAdriver", "MLDriver", "CorruptionDriver" };
		String[] outputs = { "AP1.sum", "known.txt", "AP1.FASTA", "AP1.sum", "AP1.avg" };
		for (int i = 0; i < drivers.length; i++) {
			Scope.main(new String[] { "-pf", PF, "-pf", "ml.param", "-sgs", "keyFile", "-sgi", "keys.txt", "-did",
					drivers[i], "-file", "known.txt", "-id", "AP1", "-bw", "50", "-drbp", "false", "-root",
					root(drivers[i]) });
			assertTrue(drivers[i], new File(TestData.ROOT, drivers[i] + "/" + outputs[i]).length() > 0);
		}
		// PhiScoreDriver is built directly, on genes 1 and 2 only. scoreFile reads AP1_found.m
		// from its root and writes AP1_found_R.sum. The expected motif ctgagtca is the reverse
		// complement of tgactcag.
		UberProperties properties = Scope.parseCommands(new String[] { "-pf", PF, "-root", root("PhiScoreDriver") });
		PhiScoreDriver phi = new PhiScoreDriver("AP1", properties, new int[] { 1, 2 });
		TestData.write("PhiScoreDriver/AP1_found.m", TestData.AP1 + ",R\n");
		phi.scoreFile("AP1_found.m");
		assertTrue(TestData.lines("PhiScoreDriver/AP1_found_R.sum").contains("CompetitiveMotif:\tAP1\t9.802\tctgagtca,R\t1\t0\t0"));
	}

	@Test
	public void scoreAndLinearityDriversPrintTheirResults() throws Exception {
		// Standard output is restored in finally, so a failing run does not leave later tests'
		// output captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			Scope.main(new String[] { "-pf", PF, "-sgs", "key", "-sgi", "AP1", "-did", "ScoreDriver", "-testVal",
					TestData.AP1 + ",R", "-root", root("score") });
			Scope.main(new String[] { "-pf", PF, "-sgs", "keyFile", "-sgi", "keys.txt", "-did", "LinearityTesterDriver",
					"-root", root("linearity") });
		} finally {
			System.setOut(out);
		}
		// The first string comes from ScoreDriver on AP1's motif across the ten planted genes. The
		// second is LinearityTesterDriver's line for the AP1 group.
		assertTrue(printed.toString().contains("Occurs 10 distinct times"));
		assertTrue(printed.toString().contains("\nAP1\t1\t"));
	}

	@Test
	public void everyBuildableScorerRanksThePlantedMotif() throws Exception {
		// Each scorer writes AP1_BEAM_raw.txt under its own root. Lines containing ';' are result
		// lines of the form "SCORE;motif,R", and at least one of them must match AP1.
		for (String scorer : new String[] { "OccurrenceScorer", "LogOccurrenceScorer", "KSGroupScorer", "CoverageScorer",
				"ConservationICScorer", "RatioScorer" }) {
			Scope.main(new String[] { "-pf", PF, "-sgs", "key", "-sgi", "AP1", "-scorer", scorer, "-bw", "50", "-drbp",
					"false", "-root", root(scorer) });
			// KSGroupScorer scores a bias in position, which the planted sites lack: it only has to run.
			assertTrue(scorer, scorer.equals("KSGroupScorer") || TestData.lines(scorer + "/AP1_BEAM_raw.txt").stream()
					.anyMatch(l -> l.contains(";") && TestData.matches(l, TestData.AP1)));
		}
	}
}
