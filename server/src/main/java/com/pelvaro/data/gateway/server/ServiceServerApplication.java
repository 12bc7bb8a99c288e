/*
 * Boots the Spring application; component scanning from this package finds the report endpoint and
 * its services.
 */
package com.pelvaro.data.gateway.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ServiceServerApplication {
    public static void main(String[] args) {
        SpringApplication.run(ServiceServerApplication.class, args);
    }
}
