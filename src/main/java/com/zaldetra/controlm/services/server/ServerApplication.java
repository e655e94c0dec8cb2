/*
 * Starts the Spring Boot server and scans both the com.zaldetra and io.swagger packages.
 * @EnableScheduling turns on @Scheduled methods.
 */
package com.zaldetra.controlm.services.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = {"com.zaldetra", "io.swagger"})
@EnableScheduling
public class ServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(ServerApplication.class, args);
    }
}
