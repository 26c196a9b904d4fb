package fm.lizhi.push.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /**
     * 按指定格式格式化当前时间
     * @param pattern 时间格式, 如 yyyy-MM-dd HH:mm:ss.SSS
     * @return 格式化后的当前时间
     */
    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
