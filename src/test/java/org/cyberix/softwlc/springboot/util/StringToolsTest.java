/*
 * Pins the null, blank and prefix handling of the StringTools helpers.
 */
package org.cyberix.softwlc.springboot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringToolsTest {
    @Test
    void joinDropsBlankParts() {
        // Parts are trimmed, null and blank ones dropped, and the rest comma-joined; a null array
        // gives null.
        assertEquals("a,b", StringTools.join(" a ", null, " ", "b"));
        assertNull(StringTools.join((String[]) null));
    }

    @Test
    void removeStartRemovesOneLeadingPrefix() {
        // Only one leading prefix is removed, a later occurrence stays, and null passes through.
        assertEquals("file:x", StringTools.removeStart("file:", "file:file:x"));
        assertEquals("x:file:", StringTools.removeStart("file:", "x:file:"));
        assertNull(StringTools.removeStart("file:", null));
    }

    @Test
    void isEmptyCountsWhitespace() {
        // Whitespace-only and null both count as empty.
        assertTrue(StringTools.isEmpty(" "));
        assertTrue(StringTools.isEmpty(null));
        assertFalse(StringTools.isEmpty("a"));
    }
}
