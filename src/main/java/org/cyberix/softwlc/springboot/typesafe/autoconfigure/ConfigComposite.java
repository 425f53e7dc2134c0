package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;

import java.io.File;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.cyberix.softwlc.springboot.util.StringTools;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type-safe config builder that parses configs from provided resources and merges them together
 * (first resource has highest priority and last has the lowest priority).
 *
 * <p>If system environment is included then it overrides any properties defined in provided resources.
 */
public class ConfigComposite {
    private static final Logger log = LoggerFactory.getLogger(ConfigComposite.class);
    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final String FILE_PREFIX = "file:";
    /**
     * Lowercase letters then a colon, e.g. "http:x.conf" is rejected, while "C:\app.conf"
     * (uppercase) and "/etc/app.conf" fall through to the file system.
     */
    private static final Pattern HAS_CLASSIFIER = Pattern.compile("^[a-z]+:.*");

    /**
     * Configs in add order: index 0 has the highest priority because compose() folds later entries
     * in as fallbacks.
     */
    private final List<Config> configs = new ArrayList<>();
    private boolean includeEnvironment = false;

    /**
     * Creates builder from the resources located by {@code fileNames}.
     * <p>
     * A comma separated value of resource locations from highest priority to lowest priority.
     * Resource location can either be a classpath resource
     * which must start with "classpath:" or a file system resource that starts with "file:". If the
     * resource starts with neither, the default is file system.
     *
     * @param fileNames Comma separated custom resource locations
     * @return Config builder
     * @throws NoSuchFileException If any of the provided resource locations cannot be resolved
     */
    public static ConfigComposite fromFiles(@Nullable String fileNames) throws NoSuchFileException {
        ConfigComposite composite = new ConfigComposite();
        if (StringTools.isEmpty(fileNames)) {
            return composite;
        }
        // Whitespace around commas is dropped: "a.conf , b.conf" gives two entries. Entry order is
        // kept, so the first listed wins.
        String[] files = fileNames.split("\\s*,\\s*");
        for (String file : files) {
            if (file.startsWith(CLASSPATH_PREFIX)) {
                composite.addClasspathResource(file);
            } else if (file.startsWith(FILE_PREFIX)) {
                composite.addFileResource(file);
            } else {
                if (!HAS_CLASSIFIER.matcher(file).matches()) {
                    // No other known classifier, lets try the default one.
                    composite.addFileResource(file);
                } else {
                    // Unknown classifiers are skipped rather than failing, so startup continues
                    // without that source.
                    log.warn("Config file {} has unknown classifier, ignoring", file);
                }
            }
        }
        return composite;
    }

    /**
     * Add a class path resource by its {@code resource} path (can start with "classpath:")
     *
     * @param resource path to a resource
     * @return Builder
     * @throws NoSuchFileException If the resource cannot be resolved
     */
    public ConfigComposite addClasspathResource(@NotNull String resource) throws NoSuchFileException {
        Objects.requireNonNull(resource, "Classpath config resource must not be null");

        String resourceName = StringTools.removeStart(CLASSPATH_PREFIX, resource);
        // Lets make sure resource exists before parsing it
        if (Thread.currentThread().getContextClassLoader().getResource(resourceName) == null) {
            throw new NoSuchFileException("No such config file in classpath: " + resourceName);
        } else {
            // The syntax comes from the extension, so an unsupported or missing extension fails
            // before anything is parsed.
            ConfigSyntax configSyntax = detectSyntax(resourceName);
            ConfigParseOptions parseOptions = ConfigParseOptions.defaults()
                    .setSyntax(configSyntax)
                    .setAllowMissing(false);

            Config config = ConfigFactory.parseResources(resourceName, parseOptions);
            configs.add(config);
            return this;
        }
    }

    /**
     * Add a file resource by its {@code resource} path (can start with "file:")
     *
     * @param resource path to a resource
     * @return Builder
     * @throws NoSuchFileException If the resource cannot be resolved
     */
    public ConfigComposite addFileResource(@NotNull String resource) throws NoSuchFileException {
        Objects.requireNonNull(resource, "File config resource must not be null");

        String resourceName = StringTools.removeStart(FILE_PREFIX, resource);
        File file = new File(resourceName);
        if (!file.exists()) {
            throw new NoSuchFileException("No such config file in file system: " + resourceName);
        } else {
            ConfigSyntax configSyntax = detectSyntax(resourceName);
            ConfigParseOptions parseOptions = ConfigParseOptions.defaults()
                    .setSyntax(configSyntax)
                    .setAllowMissing(false);

            Config config = ConfigFactory.parseFile(file, parseOptions);
            configs.add(config);
            return this;
        }
    }

    /**
     * Directly add an already parsed or composed instance of config.
     * <p>Previously added configs (if any) have a priority over the specified config.
     *
     * @param config Config to add
     * @return Builder
     */
    public ConfigComposite addConfig(@NotNull Config config) {
        configs.add(Objects.requireNonNull(config, "Config must not be null"));
        return this;
    }

    /**
     * Define whether environment system properties should be included with the highest priority.
     *
     * @param include {@code true} if system environment should be included
     * @return Builder
     */
    public ConfigComposite includeEnvironment(boolean include) {
        this.includeEnvironment = include;
        return this;
    }

    /**
     * Composes a {@link Config} instance from the previously added sources
     *
     * @return Config instance or {@link ConfigFactory#empty()} if no resources has been specified
     */
    public Config compose() {
        // With no configs the environment is not consulted, even when includeEnvironment is set.
        if (configs.isEmpty()) {
            return ConfigFactory.empty();
        }
        Iterator<Config> iterator = configs.iterator();
        // With the environment included, the first config is not taken here, so the loop adds
        // every config as a fallback below the environment.
        Config config = includeEnvironment ? ConfigFactory.systemEnvironment() : iterator.next();
        while (iterator.hasNext()) {
            config = config.withFallback(iterator.next());
        }
        // Substitutions resolve only against the composed config, not JVM system properties.
        // Environment variables are reachable only when included above.
        return config.resolve(ConfigResolveOptions.noSystem());
    }

    @NotNull
    private ConfigSyntax detectSyntax(String resource) {
        int idx = resource.lastIndexOf(".");
        if (idx >= 0 && idx != resource.length() - 1) {
            String format = resource.substring(idx + 1);
            try {
                return ConfigSyntax.valueOf(format.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unsupported config file format: " + format);
            }
        } else {
            throw new IllegalArgumentException("Config resource " + resource + " has no format extension");
        }
    }

}
