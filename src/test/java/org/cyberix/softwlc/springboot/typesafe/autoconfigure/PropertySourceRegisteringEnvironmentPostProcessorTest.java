/*
 * Boots a real non-web Spring application with --config.files arguments and checks the composed
 * config's place among property sources: command line over it, it over application config files,
 * environment variables over the files unless excluded. It also checks constructor binding of
 * app.*, object paths read as Config, and failure on a missing file.
 */
package org.cyberix.softwlc.springboot.typesafe.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.Config;

import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

class PropertySourceRegisteringEnvironmentPostProcessorTest {
    @EnableConfigurationProperties(AppProperties.class)
    static class TestApp {
    }

    /**
     * The nested Db is built through its constructor too, and limits gets a Config converted from
     * the ConfigObject returned for an object path.
     */
    @ConstructorBinding
    @ConfigurationProperties("app")
    static class AppProperties {
        final Db db;
        final List<String> servers;
        final Config limits;

        AppProperties(Db db, List<String> servers, Config limits) {
            this.db = db;
            this.servers = servers;
            this.limits = limits;
        }
    }

    static class Db {
        final String host;
        final int port;

        Db(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    /**
     * Each call starts a fresh context, which callers close with try-with-resources.
     */
    private static ConfigurableApplicationContext run(String... args) {
        SpringApplication application = new SpringApplication(TestApp.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        return application.run(args);
    }

    @Test
    void commandLineFilesBecomePropertiesFirstListedWinning() {
        // first.conf, listed first, wins app.name; app.only comes from second.json;
        // --app.db.port=1 beats the file because the command line source precedes the config
        // source.
        try (ConfigurableApplicationContext context = run(
                "--config.files=src/test/resources/first.conf,classpath:second.json", "--app.db.port=1")) {
            Environment environment = context.getEnvironment();
            assertEquals("first", environment.getProperty("app.name"));
            assertEquals("second", environment.getProperty("app.only"));
            AppProperties properties = context.getBean(AppProperties.class);
            assertEquals("db.first", properties.db.host);
            assertEquals(1, properties.db.port);
            assertEquals(Arrays.asList("a", "b"), properties.servers);
        }
    }

    @Test
    void applicationConfigFilesComeAfterCommandLineFiles() {
        // app.name stays "second" even though typesafe-test application files now load, while
        // app.third shows those files are still read.
        try (ConfigurableApplicationContext context = run(
                "--spring.config.name=typesafe-test", "--config.files=classpath:second.json")) {
            Environment environment = context.getEnvironment();
            assertEquals("second", environment.getProperty("app.name"));
            assertEquals("yes", environment.getProperty("app.third"));
        }
    }

    @Test
    void environmentVariablesSitOnTopUnlessExcluded() {
        String path = System.getenv("PATH");
        try (ConfigurableApplicationContext context = run("--config.files=classpath:first.conf")) {
            // The environment is included by default, so PATH and app.path both equal the process
            // PATH.
            assertEquals(path, context.getEnvironment().getProperty("PATH"));
            assertEquals(path, context.getEnvironment().getProperty("app.path"));
        }
        try (ConfigurableApplicationContext context = run(
                "--config.files=classpath:first.conf", "--config.include-environment=false")) {
            // Without it, both give the config's own value "file".
            assertEquals("file", context.getEnvironment().getProperty("PATH"));
            assertEquals("file", context.getEnvironment().getProperty("app.path"));
        }
    }

    @Test
    void objectPathsAreReadAsConfig() {
        try (ConfigurableApplicationContext context = run("--config.files=classpath:first.conf")) {
            // The Config.class lookup goes through the ConfigObject-to-Config converter.
            assertEquals(5432, context.getEnvironment().getProperty("app.db", Config.class).getInt("port"));
            assertEquals(3, context.getBean(AppProperties.class).limits.getInt("max"));
            // No source answers an indexed name, so the list is read only as a whole, at
            // app.servers.
            assertNull(context.getEnvironment().getProperty("app.servers[0]"));
        }
    }

    @Test
    void missingFileStopsStartAndUnknownClassifierIsSkipped() {
        // The NoSuchFileException is the direct cause of the thrown exception.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("--config.files=missing.conf"));
        assertEquals(NoSuchFileException.class, e.getCause().getClass());
        // The unknown http: entry is skipped and the next entry still loads.
        try (ConfigurableApplicationContext context = run("--config.files=http:x.conf,classpath:second.json")) {
            assertEquals("second", context.getEnvironment().getProperty("app.name"));
        }
    }
}
