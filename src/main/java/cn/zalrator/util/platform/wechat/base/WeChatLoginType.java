/*
 * Lists four WeChat login kinds as plain constants carrying no data.
 */
package cn.zalrator.util.platform.wechat.base;

/**
 * 微信登录类型
 */
public enum WeChatLoginType {

	thePublic,

	smallApp,


	web,

	app;

}
