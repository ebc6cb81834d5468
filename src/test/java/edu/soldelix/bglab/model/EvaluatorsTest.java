/*
 * Runs the model package's evaluators and models, then checks what they write or print.
 * ModelEvaluator writes an HTML report, whose lines are searched. The consensus, k-mismatch,
 * PL-consensus and PWM models are called directly on AP1. AffinityEvaluatorDriver and PWMEvaluator
 * print tables, which printed() captures from standard output.
 */
package edu.soldelix.bglab.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.TestData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class EvaluatorsTest {

	/**
	 * System.out is restored in finally even when run throws. Callers wrap checked exceptions in
	 * RuntimeException because Runnable cannot throw them.
	 */
	private static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void modelEvaluatorReportsEachModelsPhi() throws Exception {
		new File(TestData.ROOT, "data/cre/" + TestData.ORGANISM).mkdirs();
		new File(TestData.ROOT, "web/model").mkdirs();
		// The file holds a "#" consensus line, four "$" rows of eight counts and a ">" site. Row
		// by row, the counts put 10 on each position of tgactcag with an a, c, g or t; for
		// example, the first row has 10 at positions 3 and 7.
		TestData.write("data/cre/" + TestData.ORGANISM + "/AP1_test.cre", "#" + TestData.AP1 + "\n"
				+ "$ 0 0 10 0 0 0 10 0\n$ 0 0 0 10 0 10 0 0\n$ 0 10 0 0 0 0 0 10\n$ 10 0 0 0 10 0 0 0\n>" + TestData.AP1 + "\n");
		ModelEvaluator.main(new String[] { TestData.ORGANISM });
		String report = new String(Files.readAllBytes(new File(TestData.ROOT, "web/model/" + TestData.ORGANISM
				+ "_evaluation.html").toPath()));
		// The report must show a consensus that expands to the single sequence AP1 and scores a
		// phi of 1.
		assertTrue(report.contains("Consensus sequence = " + TestData.AP1 + ",R<br>Expansion size = 1<br>Phi score = 1<br>"));
		assertTrue(report.contains("PWM = "));
		// No PWM hit at stringency 20: phi 0, so the phi deviation over the two orientations is 0.
		assertTrue(report.contains("<td align=right bgcolor=white>20.0</td><td align=right bgcolor=white>0</td>"
				+ "<td align=right bgcolor=white>0</td>"));
	}

	@Test
	public void modelsTestEveryWindowAndPickTheirBestCharacter() throws Exception {
		// Sliding over "ac"+AP1, the consensus model must find AP1 exactly once. With one mismatch
		// allowed, the k-mismatch model must find AP1 once in AP1 itself.
		assertEquals(1, new ConsensusSequence(TestData.AP1).getHits("ac" + TestData.AP1).size());
		assertEquals(1, new KMismatchModel(TestData.AP1, 1).getHits(TestData.AP1).size());
		// k (gt) and b (cgt) tie; k is the one tied character of the smallest size.
		assertEquals('k', PLConsensusModel.bestChar(new int[] { 0, 1, 1, 1 }));
		// The PWM is built from two identical AP1 sites. At stringency -1, its expansions must
		// include AP1.
		PWM pwm = new PWM(new String[] { TestData.AP1, TestData.AP1 });
		pwm.setStringency(-1.0);
		assertTrue(Arrays.asList(pwm.expandAsStrings()).contains(TestData.AP1));
	}

	/**
	 * The run is bounded at 120000 ms, so a stuck evaluation fails the test instead of hanging it.
	 */
	@Test(timeout = 120000)
	public void affinityEvaluatorPrintsItsTablesForEachSiteFile() throws Exception {
		StringBuilder sites = new StringBuilder();
		// There are six 10-base sites at 0.9 each, with tgactcagtt listed twice.
		for (String site : new String[] { "tgactcagtt", "tgactcagtg", "tgagtcagtt", "tgactcaatt", "tgactcagtt", "agactcagtt" })
			sites.append("0.9 ").append(site).append('\n');
		// Both site files go into AffinityEvaluatorDriver.DIR under the root, and each must get a
		// row in the printed tables.
		new File(TestData.ROOT, AffinityEvaluatorDriver.DIR).mkdirs();
		TestData.write(AffinityEvaluatorDriver.DIR + "AP1.tafy", sites.toString());
		// Six bases allow fewer distinct random negatives than the evaluator asks for.
		TestData.write(AffinityEvaluatorDriver.DIR + "AP1short.tafy", "0.9 tgactc\n0.9 tgactg\n0.9 tgagtc\n0.9 tgacac\n0.9 agactc\n0.9 tgaatc\n");
		String tables = printed(() -> {
			try {
				AffinityEvaluatorDriver.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The header lists the models compared. An "Ave(0.25)" row must also be printed.
		assertTrue(tables, tables.contains("FPFNEvalFunc\tKR\texemplars\tPWM\tPL_CONS\tCONS\tKMM"));
		assertTrue(tables, tables.contains("ROCEvalFunc\tKR"));
		assertTrue(tables, tables.contains("AP1.tafy\t"));
		assertTrue(tables, tables.contains("AP1short.tafy\t"));
		assertTrue(tables, tables.contains("Ave(0.25)\t"));
	}

	@Test
	public void pwmEvaluatorPrintsTheTopHitsOfEachMatrix() throws Exception {
		String hits = printed(() -> {
			try {
				PWMEvaluator.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// PWMEvaluator runs with no arguments. Its output must contain the heading of the top 30
		// hits and the hit ggggaccccc.
		assertTrue(hits.contains("Top 30 (log odds max ent):"));
		assertTrue(hits.contains("\tggggaccccc\n"));
	}
}
