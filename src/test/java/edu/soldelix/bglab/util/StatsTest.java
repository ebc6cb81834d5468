package edu.soldelix.bglab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The statistics and number formats that the scorers and reports rest on.
 */
public class StatsTest {

	@Test
	public void ksProbabilityStaysAProbabilityAndSmallValuesPrint() {
		double p = KS.probKS(0.45);
		assertTrue(p > 0.9 && p <= 1.01);
		assertEquals("1.00E-4", NiceFormatter.format(0.0001));
		assertEquals("-1.00E-4", NiceFormatter.format(-0.0001));
	}
}
