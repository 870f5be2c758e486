package cn.zalrator.util.platform.wechat.util;

/**
 * 微信app操作工具
 */
public class WeChatAppOperation {

}
