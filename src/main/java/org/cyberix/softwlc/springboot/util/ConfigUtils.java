/*
 * Static helpers for Typesafe Config. They cover parsing a CONF file over optional classpath
 * defaults, and merging configs by fallback order with resolution that ignores system settings.
 * They also read values with defaults or by value type, add values at a path, and render a config
 * as text or top-level Properties. parseFile depends on createParseOptions and merge, and the
 * other helpers stand alone.
 */
package org.cyberix.softwlc.springboot.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigUtils {
    /**
     * A missing file fails parsing because missing resources are not allowed. defaultConfig is a
     * classpath resource name; when it is null, an empty config is used instead.
     */
    public static Config parseFile(@NotNull File configFile, @Nullable String defaultConfig) {
        ConfigParseOptions parseOptions = createParseOptions();
        Config systemConfig = ConfigFactory.parseFile(configFile, parseOptions);

        Config defaults = Optional.ofNullable(defaultConfig)
                .map(ConfigFactory::parseResources)
                .orElse(ConfigFactory.empty());
        // Values in the file override the classpath defaults.
        return merge(systemConfig, defaults);
    }

    public static String getString(Config config, String key, String defaultString) {
        try {
            return config.getString(key);
        } catch (ConfigException e) {
            return defaultString;
        }
    }

    public static int getInt(Config config, String key, int defaultInt) {
        try {
            return config.getInt(key);
        } catch (ConfigException e) {
            return defaultInt;
        }
    }

    public static boolean getBoolean(Config config, String key, boolean defaultBool) {
        try {
            return config.getBoolean(key);
        } catch (ConfigException e) {
            return defaultBool;
        }
    }

    public static Object getValue(Config config, String key, ConfigValueType valueType) {
        switch (valueType) {
            case OBJECT:
                return config.getObject(key);
            case LIST:
                return config.getList(key);
            case NUMBER:
                return config.getNumber(key);
            case BOOLEAN:
                return config.getBoolean(key);
            case STRING:
                return config.getString(key);
            // Reached for the NULL value type, which returns null instead of reading the key.
            default:
                return null;
        }
    }

    public static Config append(String key, Object value, Config config) {
        if (value instanceof Config) {
            // Hack: ensure underlying map contains proper objects instead of config values
            Map<String, Object> map = ((Config) value).root().unwrapped();
            // The key is a path expression, so "a.b" sets a nested value.
            return config.withValue(key, ConfigValueFactory.fromMap(map));
        }
        return config.withValue(key, ConfigValueFactory.fromAnyRef(value));
    }

    public static Config merge(Config... configs) {
        // The reduce runs left to right, so merge(x, y, z) is x over y over z: the first argument
        // wins. Resolution skips system properties and environment variables when filling
        // substitutions. With no arguments, the reduce is empty and an IllegalArgumentException is
        // thrown.
        return Stream.of(configs)
                .reduce(Config::withFallback)
                .map(config -> config.resolve(ConfigResolveOptions.noSystem()))
                .orElseThrow(() -> new IllegalArgumentException("Config set must not be empty"));
    }

    public static ConfigParseOptions createParseOptions() {
        // Fixes the syntax to CONF whatever the file extension is, and makes a missing file an
        // error.
        return ConfigParseOptions.defaults().setAllowMissing(false).setSyntax(ConfigSyntax.CONF);
    }

    public static String toString(Config config) {
        // Produces HOCON-style text without comments or origin information, spread over indented
        // lines.
        return config.root()
                .render(
                        ConfigRenderOptions.concise()
                                .setJson(false)
                                .setFormatted(true));
    }

    /**
     * Only top-level keys become properties. Nested objects stay as maps: {a {b 1}} gives a={b=1},
     * or the string "{b=1}" when stringValues is set. Keys set to null are left out.
     */
    public static Properties toProperties(Config config, boolean stringValues) {
        Properties props = new Properties();
        config.root()
                .unwrapped()
                .forEach(
                        (key, value) -> {
                            if (value != null) {
                                props.put(
                                        key,
                                        stringValues
                                                ? value.toString()
                                                : value);
                            }
                        });
        return props;
    }

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private ConfigUtils() {
        throw new UnsupportedOperationException();
    }
}
