/*
 * Plain JUnit checks, run without Robolectric, of DataControl's key generation and its hex
 * encode/decode. Both the generated key and the default key must round-trip a device state.
 * Decoding with the wrong key, or decoding text that is not hex, must not give back usable input.
 */
package com.jalbenix.app.quarkifihome.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalbenix.app.quarkifihome.util.DataControl;

import org.junit.Test;

public class DataControlTest {

    @Test
    public void roundTripsWithTheKeyAndGivesTextThatFitsJsonAndMdnsLabels() {
        // A generated key is 16 characters long, and two calls are expected to differ.
        String key = DataControl.generatekey();
        assertEquals(16, key.length());
        assertNotEquals(key, DataControl.generatekey());
        String state = "{\"deviceId\":\"SWITCH2-542721\",\"deviceState\":{\"switch_1\":\"1\"},\"deviceChangeCounter\":7}";
        // The decoded text is trimmed before comparing, since the output may carry padding.
        for (String k : new String[]{key, DataControl.retrieveDefaultKey()}) {
            String encoded = DataControl.encode(state, k);
            assertTrue(encoded.matches("[0-9a-f]+"));
            assertEquals(state, DataControl.decode(encoded, k).trim());
        }
        String check = DataControl.encode("x", key);
        // A one-character input must stay within 63 characters, the DNS label limit that mDNS
        // names share.
        assertTrue(check.length() <= 63);
        assertEquals("x", DataControl.decode(check, key));
    }

    @Test
    public void wrongKeyOrForeignTextDecodesToNothingUsable() {
        String encoded = DataControl.encode("x", "HomeKey000000001");
        assertNotEquals("x", DataControl.decode(encoded, DataControl.retrieveDefaultKey()).trim());
        // Both text that is not hex and an odd-length hex string decode to the empty string.
        assertEquals("", DataControl.decode("not-hex", DataControl.retrieveDefaultKey()));
        assertEquals("", DataControl.decode("abc", DataControl.retrieveDefaultKey()));
    }
}
