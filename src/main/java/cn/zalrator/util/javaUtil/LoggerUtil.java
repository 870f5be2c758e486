/*
 * Static helpers that log through java.util.logging, looking up the logger named after the given
 * class on every call; error logs at SEVERE, while debug logs at FINE, below the default INFO
 * threshold.
 */
package cn.zalrator.util.javaUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * @ClassName: LoggerUtil
 * @Description: 日志工具类(java.util.logging)，每个类一个logger
 */
public class LoggerUtil {

    public static void error(Class<?> clazz, String msg) {
        Logger.getLogger(clazz.getName()).severe(msg);
    }

    public static void error(Class<?> clazz, String msg, Throwable e) {
        Logger.getLogger(clazz.getName()).log(Level.SEVERE, msg, e);
    }

    public static void debug(Class<?> clazz, String msg) {
        Logger.getLogger(clazz.getName()).fine(msg);
    }
}
