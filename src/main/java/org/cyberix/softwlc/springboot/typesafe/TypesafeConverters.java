package org.cyberix.softwlc.springboot.typesafe;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.ConverterRegistry;

/**
 * Spring converters for the values of the type-safe config property source.
 */
public final class TypesafeConverters {
    /**
     * Adds the converter that turns the value at an object path into a {@link Config}.
     *
     * @param registry Registry to add the converters to
     */
    public static void appendTo(@NotNull ConverterRegistry registry) {
        registry.addConverter(ConfigObject.class, Config.class, ConfigObject::toConfig);
    }

    private TypesafeConverters() {
        throw new UnsupportedOperationException();
    }
}
