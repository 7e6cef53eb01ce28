/*
 * Checks UpdateChecker.newer, which compares versions part by part as numbers.
 */
package com.zentelio.orangewhitelist4.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void onlyAHigherVersionNumberIsNewer() {
        assertTrue(UpdateChecker.newer("4.1", "4.0.9"));
        // 10 beats 9 as a number; extra zero parts, lower versions and text are not newer.
        assertTrue(UpdateChecker.newer("4.0.10", "4.0.9"));
        assertFalse(UpdateChecker.newer("4.0", "4.0.0"));
        assertFalse(UpdateChecker.newer("3.9.9", "4.0.0"));
        assertFalse(UpdateChecker.newer("<html>", "4.0.0"));
    }
}
