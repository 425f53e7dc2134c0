package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.core.env.CommandLinePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.MutablePropertySources;

/**
 * Registers a composed type-safe config as a Spring property source, so every path of the config is a
 * Spring property.
 */
public final class TypesafePropertySourceRegistrar {
    private static final String PROPERTY_SOURCE_NAME = "typesafeConfig";

    /**
     * Composes {@code configComposite} and adds it right after the command line arguments, or first when
     * there are none: a "--key=value" argument still wins, and the config wins over application config files.
     *
     * @param configComposite Config builder
     * @param environment     Environment to add the property source to
     */
    public static void registerPropertySource(@NotNull ConfigComposite configComposite,
                                              @NotNull ConfigurableEnvironment environment) {
        ConfigPropertySource propertySource = new ConfigPropertySource(configComposite.compose());
        MutablePropertySources sources = environment.getPropertySources();
        if (sources.contains(CommandLinePropertySource.COMMAND_LINE_PROPERTY_SOURCE_NAME)) {
            sources.addAfter(CommandLinePropertySource.COMMAND_LINE_PROPERTY_SOURCE_NAME, propertySource);
        } else {
            sources.addFirst(propertySource);
        }
    }

    /**
     * Lists the leaf paths of the config; object paths answer too, as {@link ConfigObject}.
     */
    private static final class ConfigPropertySource extends EnumerablePropertySource<Config> {
        private final String[] names;

        ConfigPropertySource(Config config) {
            super(PROPERTY_SOURCE_NAME, config);
            names = config.entrySet().stream().map(Map.Entry::getKey).toArray(String[]::new);
        }

        @Override
        public String[] getPropertyNames() {
            return names;
        }

        @Override
        @Nullable
        public Object getProperty(@NotNull String name) {
            try {
                if (!source.hasPath(name)) {
                    return null;
                }
            } catch (ConfigException.BadPath e) {
                // Spring asks every source for all sorts of names, not only valid config paths
                return null;
            }
            ConfigValue value = source.getValue(name);
            // Objects stay as they are, so TypesafeConverters can turn them into a Config
            return value instanceof ConfigObject ? value : value.unwrapped();
        }
    }

    private TypesafePropertySourceRegistrar() {
        throw new UnsupportedOperationException();
    }
}
