/*
 * Tests ConfigUtils helpers on a small config: file parsing over classpath defaults, getters with
 * fallbacks, typed lookup, nesting, merge order and Properties conversion.
 */
package org.cyberix.softwlc.springboot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigUtilsTest {
    private final Config config = ConfigFactory.parseString("a = 1, b { c = x }, l = [1], t = true");

    @Test
    void parseFileOverridesClasspathDefaults() {
        // The file wins app.name, while the classpath resource second.json supplies keys the file
        // lacks, such as app.only.
        Config parsed = ConfigUtils.parseFile(new File("src/test/resources/first.conf"), "second.json");
        assertEquals("first", parsed.getString("app.name"));
        assertEquals("second", parsed.getString("app.only"));
    }

    @Test
    void gettersFallBackOnMissingKeyOrWrongType() {
        assertEquals("d", ConfigUtils.getString(config, "missing", "d"));
        // b.c holds the string "x" and a holds a number, so these two return their defaults; a
        // proper int at a gives 1.
        assertEquals(7, ConfigUtils.getInt(config, "b.c", 7));
        assertTrue(ConfigUtils.getBoolean(config, "a", true));
        assertEquals(1, ConfigUtils.getInt(config, "a", 7));
    }

    @Test
    void getValueReadsByType() {
        assertTrue(ConfigUtils.getValue(config, "b", ConfigValueType.OBJECT) instanceof ConfigObject);
        assertTrue(ConfigUtils.getValue(config, "l", ConfigValueType.LIST) instanceof ConfigList);
        // The number comes back boxed and equals Integer 1; asking for NULL at a number path gives
        // null.
        assertEquals(1, ConfigUtils.getValue(config, "a", ConfigValueType.NUMBER));
        assertEquals(true, ConfigUtils.getValue(config, "t", ConfigValueType.BOOLEAN));
        assertEquals("x", ConfigUtils.getValue(config, "b.c", ConfigValueType.STRING));
        assertNull(ConfigUtils.getValue(config, "a", ConfigValueType.NULL));
    }

    @Test
    void appendAddsConfigsAsNestedObjects() {
        // Arguments are path, value, target: the inner call puts "v" at s, the outer one nests the
        // whole config under p.q, so b.c becomes p.q.b.c.
        Config appended = ConfigUtils.append("p.q", config, ConfigUtils.append("s", "v", ConfigFactory.empty()));
        assertEquals("x", appended.getString("p.q.b.c"));
        assertEquals("v", appended.getString("s"));
    }

    @Test
    void mergeGivesPriorityToEarlierConfigs() {
        // The earlier argument's a = 2 wins and ${a} comes back resolved as 2; merge with no
        // configs at all is rejected.
        Config merged = ConfigUtils.merge(ConfigFactory.parseString("a = 2, r = ${a}"), config);
        assertEquals(2, merged.getInt("r"));
        assertEquals("x", merged.getString("b.c"));
        assertThrows(IllegalArgumentException.class, ConfigUtils::merge);
    }

    @Test
    void toPropertiesKeepsTopLevelKeys() {
        Properties properties = ConfigUtils.toProperties(config, false);
        // With false, values keep their types, so a is Integer 1; with true they become strings,
        // the object b as "{c=x}".
        assertEquals(1, properties.get("a"));
        assertEquals("{c=x}", ConfigUtils.toProperties(config, true).get("b"));
        Config withNull = ConfigFactory.parseString("a = 1, n = null");
        // The null at n is dropped, leaving one entry.
        assertEquals(1, ConfigUtils.toProperties(withNull, false).size());
        assertEquals("1", ConfigUtils.toProperties(withNull, true).get("a"));
    }
}
