/*
 * Boots a non-web Spring context and prints, for each non-option argument taken as a property
 * name, its value resolved from the environment.
 */
package org.cyberix.softwlc.springboot.example;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts Spring Boot with its arguments and prints "name = value" for each non-option argument.
 */
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(ExampleApplication.class);
        application.setWebApplicationType(WebApplicationType.NONE);
        try (ConfigurableApplicationContext context = application.run(args)) {
            for (String name : context.getBean(ApplicationArguments.class).getNonOptionArgs()) {
                // An unresolved name prints as "name = null", since string concatenation writes a
                // null value out as null.
                System.out.println(name + " = " + context.getEnvironment().getProperty(name));
            }
        }
    }
}
