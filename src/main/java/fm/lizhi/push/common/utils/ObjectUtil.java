package fm.lizhi.push.common.utils;

public class ObjectUtil {
    /**
     * 获取对象的十六进制Id, 8位, 由于hashcode为int, 所以一般肯定不会超过8位
     * @param obj 任意对象
     * @return 十六进制Id
     */
    public static String getHexId(Object obj) {
        String id = Integer.toHexString(obj.hashCode());//用hashcode表示解释器生成的对象id, 但通过十六进制表示
        // Left-pads to 8 hex digits. For example, hashCode 255 gives "ff", which becomes
        // "0x000000ff". A null obj throws NullPointerException.
        while(id.length() < 8) {
            id = "0" + id;
        }
        return "0x" + id;
    }
}
