/*
 * Checks that KeyPair.valIsTrue stays false with only the first side set and turns true once the
 * second is set too.
 */
package cn.com.gallania.proxy.api.protocol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyPairTest {

    @Test
    void valIsTrueNeedsBothSides() {
        KeyPair<String, String> pair = new KeyPair<>();
        pair.setFirstOne("");
        assertFalse(pair.valIsTrue());
        pair.setSecondOne("v");
        assertTrue(pair.valIsTrue());
    }
}
