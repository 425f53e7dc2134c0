/*
 * Checks how ConfigComposite.fromFiles reads a comma-separated file list: priority order, skipped
 * classifiers, bad extensions and locale handling.
 */
package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class ConfigCompositeTest {
    @Test
    void firstListedWinsAndUnknownClassifiersAreSkipped() throws Exception {
        // Spaces around commas and the unknown http: entry are tolerated; second.json, listed
        // first, wins app.name, yet app.db.host still reads db.first.
        Config config = ConfigComposite.fromFiles(
                "classpath:second.json , http:x.conf, file:src/test/resources/first.conf").compose();
        assertEquals("second", config.getString("app.name"));
        assertEquals("db.first", config.getString("app.db.host"));
    }

    @Test
    void unsupportedOrMissingExtensionFails() {
        assertThrows(IllegalArgumentException.class, () -> ConfigComposite.fromFiles("pom.xml"));
        // Both fail in fromFiles itself, before any compose call.
        assertThrows(IllegalArgumentException.class, () -> ConfigComposite.fromFiles("file:src"));
    }

    @Test
    void nothingListedGivesEmptyConfig() throws Exception {
        // A blank list, even with the environment included, and a list of only skipped entries
        // both compose to an empty config.
        assertTrue(ConfigComposite.fromFiles(" ").includeEnvironment(true).compose().isEmpty());
        assertTrue(ConfigComposite.fromFiles("http:x.conf").compose().isEmpty());
    }

    @Test
    void extensionIsReadTheSameInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Config config = ConfigComposite.fromFiles("classpath:third.properties").compose();
            assertEquals("third", config.getString("app.name"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
