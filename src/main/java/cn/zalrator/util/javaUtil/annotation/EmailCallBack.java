/*
 * Callback interface invoked with one javax.mail Message at a time while mail is read.
 */
package cn.zalrator.util.javaUtil.annotation;

import javax.mail.Message;

/**
 * @Description: 读取邮件时每封邮件的回调
 */
public interface EmailCallBack {

	void call(Message message);
}
