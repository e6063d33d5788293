/*
 * Robolectric tests of how PrefixDialer finds and removes the dialing prefix, and of which numbers
 * PreferenceUtil counts as direct, all run against the application context.
 */
package com.lorberex.otokucall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorberex.otokucall.utility.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefixDialerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void prefixIsFoundBehindOptional184Or186() {
        // indexPrefix gives 0 both with and without 186 in front, so it is not a character
        // position; -1 means no prefix follows the optional 184 or 186.
        assertEquals(0, PrefixDialer.indexPrefix(context, "0035312345678"));
        assertEquals(0, PrefixDialer.indexPrefix(context, "1860035312345678"));
        assertEquals(-1, PrefixDialer.indexPrefix(context, "0312345678"));
        assertTrue(PrefixDialer.hasPrefix(context, "1840035312345678"));
        // hasPrefix also looks past 184, and a 184 number without the prefix gives false.
        assertFalse(PrefixDialer.hasPrefix(context, "1840312345678"));
        // The empty pattern is the catch-all.
        assertEquals(0, PrefixDialer.indexPattern(context, "1860312345678"));
    }

    @Test
    public void removePrefixRestoresTheStartAndKeeps184() {
        assertEquals("0312345678", PrefixDialer.removePrefix(context, "0035312345678"));
        // Removal keeps 184 in front and leaves a number without a prefix unchanged.
        assertEquals("1840312345678", PrefixDialer.removePrefix(context, "1840035312345678"));
        assertEquals("0312345678", PrefixDialer.removePrefix(context, "0312345678"));
    }

    @Test
    public void directNumbersMatchWhole() {
        assertTrue(PreferenceUtil.isDirectNumber(context, "119"));
        assertTrue(PreferenceUtil.isDirectNumber(context, "0120123456"));
        assertTrue(PreferenceUtil.isDirectNumber(context, "0800123456"));
        // Direct numbers must match as a whole: 1190 starts with 119 but is not one.
        assertFalse(PreferenceUtil.isDirectNumber(context, "1190"));
        assertFalse(PreferenceUtil.isDirectNumber(context, "0312345678"));
    }
}
