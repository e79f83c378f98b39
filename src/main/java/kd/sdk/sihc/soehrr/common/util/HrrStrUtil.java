/*
 * Trims leading and trailing blanks, counting Unicode space separators as blanks along with Java
 * whitespace.
 */
package kd.sdk.sihc.soehrr.common.util;

/**
 * 字符串工具
 */
public final class HrrStrUtil {

    private HrrStrUtil() {
    }

    /**
     * 去掉首尾空白，含全角空格和不换行空格
     */
    public static String trim(String str) {
        if (str == null) {
            return null;
        }
        // Text made only of blanks moves start up to end and yields "".
        int start = 0;
        int end = str.length();
        while (start < end && isBlank(str.charAt(start))) {
            start++;
        }
        while (end > start && isBlank(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(start, end);
    }

    private static boolean isBlank(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }
}
