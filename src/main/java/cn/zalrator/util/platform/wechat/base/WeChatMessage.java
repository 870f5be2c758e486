/*
 * Collects template parameters: each addParameter call stores a name, value and colour in a new
 * WeChatMessage inside params, then returns the outer object so calls can be chained.
 */
package cn.zalrator.util.platform.wechat.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeChatMessage implements Serializable{
	private static final long serialVersionUID = 1L;

	protected String paramName;

	protected String value;

	protected String color;
	
	List<WeChatMessage> params = new ArrayList<>();

	public WeChatMessage addParameter(String paramName,String value,String color){
		WeChatMessage message = new WeChatMessage();
		message.paramName=paramName;
		message.value = value;
		message.color = color;
		params.add(message);
		return this;
	}
	/**
	 * 使用默认颜色添加参数
	 */
	public WeChatMessage addParameter(String paramName,String value){
		// Passes to the three-argument form, so the entry also lands in this object's params.
		return addParameter(paramName, value, "#173177");
	}

}
