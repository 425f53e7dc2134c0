/*
 * Gathers the config.files locations named on the command line and in Spring applicationConfig
 * property sources, in that order, and joins them into one comma-separated list. The list is
 * turned into a ConfigComposite, together with the config.include-environment flag. The composite
 * and the environment are passed to TypesafePropertySourceRegistrar, and the Typesafe converters
 * are added to the shared conversion service. Because ConfigComposite gives earlier resources
 * higher priority, files from the command line override files listed in application config.
 */
package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import java.nio.file.NoSuchFileException;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.softwlc.springboot.typesafe.TypesafeConverters;
import org.cyberix.softwlc.springboot.util.StringTools;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.convert.converter.ConverterRegistry;
import org.springframework.core.env.CommandLinePropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class PropertySourceRegisteringEnvironmentPostProcessor implements EnvironmentPostProcessor {
    private static final Logger log = LoggerFactory.getLogger(PropertySourceRegisteringEnvironmentPostProcessor.class);
    public static final Pattern APP_CONFIG_NAME_PATTERN = Pattern.compile("applicationConfig: \\[(.+)\\]");

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        try {
            // A missing file or an unsupported extension fails here, inside the try, so it is
            // rethrown below with the original as cause.
            ConfigComposite configComposite = createConfigComposite(environment);
            if (configComposite != null) {
                TypesafePropertySourceRegistrar.registerPropertySource(configComposite, environment);
                TypesafeConverters.appendTo((ConverterRegistry) ApplicationConversionService.getSharedInstance());
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to register property source", e);
        }
    }

    @Nullable
    private ConfigComposite createConfigComposite(ConfigurableEnvironment environment) throws NoSuchFileException {
        // Command-line files go first so they win. For example, "a.conf" from the arguments and
        // "b.conf" from properties join to "a.conf,b.conf". If neither source gives a value, the
        // result is "" and fromFiles yields an empty composite.
        String files = StringTools.join(getFilesFromCommandLineArgs(environment),
                getFilesFromApplicationConfig(environment));
        // Defaults to true when the property is absent.
        boolean includeEnvironment = environment.getProperty("config.include-environment", Boolean.class, true);
        return ConfigComposite.fromFiles(files).includeEnvironment(includeEnvironment);
    }

    /**
     * Collects {@code config.files} property values from Spring application config property sources.
     */
    @Nullable
    private String getFilesFromApplicationConfig(ConfigurableEnvironment environment) {
        StringJoiner configFiles = new StringJoiner(",");
        for (PropertySource<?> propertySource : environment.getPropertySources()) {
            // Matches names such as "applicationConfig: [classpath:/application.properties]".
            // Group 1 is the location inside the brackets, which is used only for logging.
            Matcher matcher = APP_CONFIG_NAME_PATTERN.matcher(propertySource.getName());
            if (matcher.matches()) {
                // We have spring config file
                String configFilesProperty = (String) propertySource.getProperty("config.files");
                if (configFilesProperty != null) {
                    configFiles.add(configFilesProperty);
                }
                String sourceFile = matcher.group(1);
                log.debug("Include config file(s) [{}] from property file: {}", configFilesProperty, sourceFile);
            }
        }
        // Returns null rather than "" so that join can drop this part.
        return configFiles.length() == 0 ? null : configFiles.toString();
    }

    /**
     * Application can be launched using {@code --config.files} cmd line parameter. Support for that
     * is added by searching for {@code commandLineArgs} property source for supported parameters.
     */
    @Nullable
    private String getFilesFromCommandLineArgs(ConfigurableEnvironment environment) {
        MutablePropertySources sources = environment.getPropertySources();
        // The source exists only when Spring registered command-line arguments, so it may be null.
        PropertySource<?> commandLineArgs = sources.get(CommandLinePropertySource.COMMAND_LINE_PROPERTY_SOURCE_NAME);
        if (commandLineArgs != null) {
            String configFiles = (String) commandLineArgs.getProperty("config.files");
            if (configFiles != null) {
                log.debug("Include config file(s) [{}] from command line arguments", configFiles);
            }
            return configFiles;
        }
        return null;
    }
}
