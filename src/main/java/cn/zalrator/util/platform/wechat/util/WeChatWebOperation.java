package cn.zalrator.util.platform.wechat.util;

/**
 * 微信web端操作工具 未实现
 */
public class WeChatWebOperation {
	
}
