/*
 * Checks TotpUtil.verifyCode against the RFC 6238 SHA-1 test vectors, passing the time in
 * milliseconds. It then probes the accepted window of one step on either side. It also checks that
 * wrong-length codes, non-digits, an empty code and a key that is not Base32 are all refused.
 */
package me.solrora.peyajauth.message;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TotpUtilTest {

    /** The RFC 6238 key, ASCII "12345678901234567890", in Base32. */
    private static final String KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    @Test
    void matchesTheRfc6238VectorsWithinOneStepAndRefusesOtherInput() {
        // Given in seconds and multiplied by 1000 below, since verifyCode takes milliseconds.
        long[] seconds = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[] codes = {"287082", "081804", "050471", "005924", "279037", "353130"};
        for (int i = 0; i < seconds.length; i++) {
            assertTrue(TotpUtil.verifyCode(KEY, codes[i], seconds[i] * 1000), codes[i]);
        }
        // T=59 is step 1: steps 0 and 2 accept its code, step 3 no longer does.
        assertTrue(TotpUtil.verifyCode(KEY, "287082", 29_000));
        assertTrue(TotpUtil.verifyCode(KEY, "287082", 89_000));
        assertFalse(TotpUtil.verifyCode(KEY, "287082", 90_000));
        assertFalse(TotpUtil.verifyCode(KEY, "287083", 59_000));
        // 94287082 is the RFC's eight-digit code for T=59; only its six-digit tail is accepted.
        for (String bad : new String[] {"94287082", "28708", "28708a", ""}) {
            assertFalse(TotpUtil.verifyCode(KEY, bad, 59_000), bad);
        }
        assertFalse(TotpUtil.verifyCode("not base32!", "287082", 59_000));
    }
}
