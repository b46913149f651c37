package bap.util;

/**
 * 字符串工具类.
 */
public class StringUtil {
    /**
     * 判断字符串是否不为空白.
     * @param str 字符串.
     * @return 不为null且含非空白字符时为true.
     */
    public static boolean isNotBlank(String str) {
        return str != null && str.chars().anyMatch(c -> !Character.isWhitespace(c));
    }
}
