/*
 * Checks that HttpMethod.forValue and HttpCode.forValue map known numbers to their constants and
 * return UNKNOWN for others, such as 0, 5 or 302.
 */
package pe.dorvefen.apps.taxiSeguro.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpTest {

    @Test
    public void forValueDaLaConstanteOUnknown() {
        assertEquals(HttpMethod.POST, HttpMethod.forValue(2));
        assertEquals(HttpMethod.DELETE, HttpMethod.forValue(4));
        assertEquals(HttpMethod.UNKNOWN, HttpMethod.forValue(0));
        assertEquals(HttpMethod.UNKNOWN, HttpMethod.forValue(5));

        assertEquals(HttpCode.OK, HttpCode.forValue(200));
        assertEquals(HttpCode.FORBIDDEN, HttpCode.forValue(403));
        assertEquals(HttpCode.TIMEOUT, HttpCode.forValue(408));
        assertEquals(HttpCode.UNKNOWN, HttpCode.forValue(302));
        assertEquals(HttpCode.UNKNOWN, HttpCode.forValue(0));
    }
}
