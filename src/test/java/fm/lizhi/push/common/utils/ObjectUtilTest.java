/*
 * Checks that getHexId formats hashCode 0xab as "0x000000ab", hex zero-padded to eight digits.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectUtilTest {

    @Test
    public void hexIdIsPaddedToEightDigits() {
        Object obj = new Object() {
            @Override
            public int hashCode() {
                return 0xab;
            }
        };
        assertEquals("0x000000ab", ObjectUtil.getHexId(obj));
    }
}
