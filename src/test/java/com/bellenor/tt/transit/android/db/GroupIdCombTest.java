/*
 * Builds a GroupIdComb from three rules whose operator prefixes read as (A || B) && C, then checks
 * evalCanShowInTtSelector against two id sets.
 */
package com.bellenor.tt.transit.android.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtCombinationRule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupIdCombTest {
	@Test
	public void combinationIsOfferedOnlyWhileItsRuleHolds() {
		// (A || B) && C
		CommonDb.GroupIdComb comb = new CommonDb.GroupIdComb("comb", ImmutableList.of(
				new CgwsTtCombinationRule("(", "A"),
				new CgwsTtCombinationRule("||", "B"),
				new CgwsTtCombinationRule(")&&", "C")));
		// B fills the bracket and C is present, so this set passes.
		assertTrue(comb.evalCanShowInTtSelector(ImmutableSet.of("B", "C")));
		// A and B fill the bracket but C is missing, so the && fails.
		assertFalse(comb.evalCanShowInTtSelector(ImmutableSet.of("A", "B")));
	}
}
