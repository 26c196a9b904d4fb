/*
 * Provides one static helper that compares two atomic counters and then either copies one into the
 * other or zeroes it.
 */
package fm.lizhi.push.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数字相关操作工具类
 */
public class DigitUtil {

    /**
     * 数字原子变量的比较和重置操作
     * 比较和上次的值lastValue是否相等，相等则重置当前值currentValue为0，反之lastValue设置为currentValue
     * @param lastValue
     * @param currentValue
     */
    public static void compareAndReset(AtomicInteger lastValue, AtomicInteger currentValue) {
        // Example: last 5 and current 7 set last to 7. If a later call still sees current 7, the
        // values match and current becomes 0. The reads and writes are separate steps, not one
        // atomic operation.
        if (lastValue.get() != currentValue.get()) {
            lastValue.set(currentValue.get());
        } else {
            currentValue.set(0);
        }
    }
    
}
