/*
 * Checks that FormBusinessProperty returns the value configured in the shipped settings for
 * ISV_UPGRADE_URL.
 */
package kd.bos.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormBusinessPropertyTest {
    @Test
    void readsTheShippedSettings() {
        assertEquals("http://127.0.0.1:8080/isvupgrade", FormBusinessProperty.get(FormBusinessPropertyKey.ISV_UPGRADE_URL));
    }
}
