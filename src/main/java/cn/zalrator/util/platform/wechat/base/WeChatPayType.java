/*
 * Lists five WeChat payment methods as plain constants carrying no data.
 */
package cn.zalrator.util.platform.wechat.base;

/**
 * 微信支付方式
 */
public enum WeChatPayType {
	scann,

	h5,

	thePublic,

	appp,

	smallApp;

}
