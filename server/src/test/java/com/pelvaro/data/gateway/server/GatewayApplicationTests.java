/*
 * Declares an empty contextLoads test on a @SpringBootTest-annotated class.
 */
package com.pelvaro.data.gateway.server;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class GatewayApplicationTests {

    @Test
    void contextLoads() {
    }

}
