/*
 * Loads a properties or YAML stream into one flat map from key to value, then looks values up by
 * key, ignoring case and allowing * wildcards. Nested YAML mappings are flattened recursively into
 * dot-joined keys, while properties keys are copied unchanged. The static readers each build a
 * fresh instance; loadPropertites adds to the instance it is called on.
 */
package cn.zalrator.util.javaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * @ClassName: ConfigFileUitl
 * @Description: 读取配置文件
 */
public class ConfigFileUitl {

    /**
     * Flat store filled by the loaders and read by getVal and getVals; keys keep their original
     * case, and lookups compare them uppercased.
     */
    private Map<String, Object> data = new HashMap<>();

    /**
     * @param input
     * @Description 读取properties文件
     */
    public static ConfigFileUitl readPropertites(InputStream input) {
        ConfigFileUitl util = new ConfigFileUitl();
        return util.loadPropertites(input);
    }

    /**
     * @param input
     * @Description 读取Yaml配置文件
     */
    public static ConfigFileUitl readYaml(InputStream input) {
        // SafeConstructor builds only standard YAML types, so no arbitrary classes are
        // instantiated. The root must be a mapping, and an empty document gives an empty config.
        Yaml yaml = new Yaml(new SafeConstructor());
        Map<String, Object> map = yaml.load(input);
        if (map == null) map = new HashMap<>();
        ConfigFileUitl util = new ConfigFileUitl();
        Set<Entry<String, Object>> set = map.entrySet();
        // A top-level scalar or list keeps its own key; a nested mapping goes to exchange with the
        // top key as prefix, so {server: {port: 80}} yields "server.port" -> 80.
        for (Entry<String, Object> entry : set) {
            String key = String.valueOf((Object) entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                util.exchange((Map<String, Object>) value, key);
            } else {
                util.data.put(key, value);
            }
        }
        return util;
    }

    /**
     * @param key 需查询的key,支持模糊查询(请将*包裹起来)
     * @Description 通过key获取value
     */
    public Object getVal(String key) {
        Set<Entry<String, Object>> entry = data.entrySet();
        for (Entry<String, Object> en : entry) {
            // Both sides are uppercased, so "server.port" finds a stored "Server.Port"; without a
            // * only an exact match counts.
            String k = en.getKey().toUpperCase();
            Object v = en.getValue();
            key = key.toUpperCase();
            if (!key.contains("*")) {
                if (k.equals(key)) {
                    return v;
                }
            } else {
                // Pieces must appear in order, but split drops trailing empty pieces and a leading
                // * gives an empty piece every key contains, so neither end is anchored:
                // "SER*PORT" becomes ["SER","PORT"] and matches "SERVER.PORT".
                String[] split = key.split("\\*");
                boolean find = true;
                for (int i = 0; i < split.length; i++) {
                    if (k.contains(split[i])) {
                        // The next piece is searched after the end of this match, so pieces do not
                        // overlap.
                        k = k.substring(k.indexOf(split[i]) + split[i].length());
                    } else {
                        find = false;
                        break;
                    }
                }
                if (find == true) {
                    // The first match in HashMap iteration order wins, and that order is
                    // unspecified when several keys match.
                    return v;
                }
            }

        }
        return null;
    }

    public Map<String, Object> getVals(String key) {
        // Uses the same matching as getVal but collects every match under its stored key; the map
        // is empty when nothing matches.
        Map<String, Object> result = new HashMap<>();
        Set<Entry<String, Object>> entry = data.entrySet();
        for (Entry<String, Object> en : entry) {
            String k = en.getKey().toUpperCase();
            Object v = en.getValue();
            key = key.toUpperCase();
            if (!key.contains("*")) {
                if (k.equals(key)) {
                    result.put(en.getKey(), v);
                }
            } else {
                String[] split = key.split("\\*");
                boolean find = true;
                for (int i = 0; i < split.length; i++) {
                    if (k.contains(split[i])) {
                        k = k.substring(k.indexOf(split[i]) + split[i].length());
                    } else {
                        find = false;
                        break;
                    }
                }
                if (find == true) {
                    result.put(en.getKey(), v);
                }
            }

        }
        return result;
    }

    /**
     * 将map数据结构平坦化
     *
     * @param map
     * @param k
     */
    private void exchange(Map<String, Object> map, String k) {
        Set<Entry<String, Object>> set = map.entrySet();
        for (Entry<String, Object> entry : set) {
            String key = String.valueOf((Object) entry.getKey());
            if (k == null) {
                k = key;
            }
            Object value = entry.getValue();
            // Deeper mappings recurse with the prefix extended by this key, giving paths like
            // "a.b.c".
            if (value instanceof Map) {
                exchange((Map<String, Object>) value, k + "." + key);
            } else {
                this.data.put(k + "." + key, value);
            }
        }
    }

    /**
     * @param in
     * @return ConfigFileUitl 返回类型
     * @Title: loadPropertites
     * @Description: 读取properties配置文件
     */
    public ConfigFileUitl loadPropertites(InputStream in) {
        Properties properties = new Properties();
        BufferedReader bufferedReader = null;
        try {
            // The stream is decoded with the platform default charset, and a repeated key replaces
            // the value already in data.
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            properties.load(bufferedReader);
            Iterator<Entry<Object, Object>> iterator = properties.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Object, Object> next = iterator.next();
                String key = next.getKey().toString();
                this.data.put(key, next.getValue());
            }
            return this;
        } catch (Exception e) {
            // Any read or parse failure is rethrown unchecked, with the cause kept.
            throw new RuntimeException(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped reader and the caller's
                    // stream.
                    bufferedReader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static void main(String[] args) {
        // Prints a random UUID and reads no configuration.
        System.out.println(UUID.randomUUID().toString());
    }
}
