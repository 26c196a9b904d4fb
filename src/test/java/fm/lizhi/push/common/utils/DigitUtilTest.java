/*
 * Checks compareAndReset. When the two values differ (3 vs 5), lastValue takes 5 and currentValue
 * is untouched. When they are equal (5 vs 5), lastValue stays and currentValue is reset to 0.
 */
package fm.lizhi.push.common.utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DigitUtilTest {

    @Test
    public void lastValueFollowsAChangeElseCurrentValueIsReset() {
        AtomicInteger lastValue = new AtomicInteger(3);
        AtomicInteger currentValue = new AtomicInteger(5);
        DigitUtil.compareAndReset(lastValue, currentValue);
        assertEquals(5, lastValue.get());
        assertEquals(5, currentValue.get());

        DigitUtil.compareAndReset(lastValue, currentValue);
        assertEquals(5, lastValue.get());
        assertEquals(0, currentValue.get());
    }
}
