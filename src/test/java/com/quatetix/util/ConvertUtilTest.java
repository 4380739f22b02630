/*
 * Checks that ConvertUtil.toNBytes(GlobalData.n, 32) returns an array of exactly 32 bytes.
 */
package com.quatetix.util;

import static org.junit.Assert.assertEquals;

import com.quatetix.hsm.global.GlobalData;

import org.junit.Test;

public class ConvertUtilTest {

	@Test
	public void toNBytesGivesExactlyNBytesWhenTheTopBitIsSet() {
		assertEquals(32, ConvertUtil.toNBytes(GlobalData.n, 32).length);
	}
}
