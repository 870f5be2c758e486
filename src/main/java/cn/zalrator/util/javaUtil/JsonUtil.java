/*
 * Thin static wrappers over fastjson's JSON class that convert between Java objects, JSON text,
 * maps and typed lists; each method is one delegating call with no error handling of its own.
 */
package cn.zalrator.util.javaUtil;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: JsonUtil
 * @Description: JSON转换工具类(fastjson)
 */
public class JsonUtil {

    public static String beanToJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * @Description: 数字按原样保留(整数为Integer)
     */
    public static Map<String, Object> jsonToMap(String json) {
        return JSON.parseObject(json);
    }

    public static <T> List<T> jsonToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
