/*
 * Static string helpers: an emptiness test across text, collections, maps and arrays, UTF-8 URL
 * encoding, UTF-8 Base64 encoding and an MD5 hex digest. Checked exceptions from the JDK calls are
 * rethrown wrapped in RuntimeException.
 */
package cn.zalrator.util.javaUtil;

import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * @ClassName: StringUtil
 * @Description: 字符串工具类
 */
public class StringUtil {

    /**
     * @Description: null、空白字符串、空集合、空Map、空数组为空
     * @return: boolean
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other object, such as the number 0 or Boolean.FALSE, counts as non-empty unless it
        // is a zero-length array.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    /**
     * @Description: 按UTF-8进行URL编码
     */
    public static String UrlEncode(String str) {
        try {
            // URLEncoder applies form encoding, so a space becomes + rather than %20.
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @Description: UTF-8字节的Base64编码
     */
    public static String base64Encode(String str) {
        return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @Description: UTF-8字节的MD5，32位小写十六进制
     */
    public static String toMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255 and %02x pads to two
                // digits, so byte -1 becomes ff and 5 becomes 05, giving 32 characters for the 16
                // digest bytes.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
