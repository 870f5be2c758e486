/*
 * Maps WeChat Pay status strings to constants, each holding its own status text. parse compares
 * that text without regard to case and falls back to UNKNOW.
 */
package cn.zalrator.util.platform.wechat.base;

import cn.zalrator.util.javaUtil.StringUtil;

/**
 * 枚举微信支付的状态类型
 */
public enum WeChatPayStatus {
    /**
     * 交易成功
     */
    SUCCESS("SUCCESS"),
    /**
     * 转入退款
     */
    REFUND("REFUND"),
    /**
     * 未支付
     */
    NOTPAY("NOTPAY"),
    /**
     * 已关闭
     */
    CLOSED("CLOSED"),
    /**
     * 已撤销
     */
    REVOKED("REVOKED"),
    /**
     * 用户支付中
     */
    USERPAYING("USERPAYING"),
    /**
     * 支付失败
     */
    PAYERROR("PAYERROR"),
    /**
     * 未知类型
     */
    UNKNOW("UNKNOW");
    private String typeStr;

    WeChatPayStatus(String typeStr){
        this.typeStr = typeStr;
    }
    /**
     * 将状态字符串解析成枚举WeChatPayStatus类型，无法识别时返回UNKNOW
     * @param status
     */
    public static WeChatPayStatus parse(String status){
        // Input that StringUtil.isEmpty accepts returns UNKNOW without scanning the constants.
        if(StringUtil.isEmpty(status)){
            return UNKNOW;
        }
        // As constructed, each constant's text equals its name, so any casing matches: "notpay"
        // returns NOTPAY, and "FAILED" falls through to UNKNOW.
        WeChatPayStatus values [] = values();
        for (WeChatPayStatus value : values) {
            if(value.getTypeStr().equalsIgnoreCase(status)){
                return value;
            }
        }
        return UNKNOW;
    }


    public String getTypeStr() {
        return typeStr;
    }

    /**
     * parse reads the text through getTypeStr, so changing it alters which string matches that
     * constant for every caller.
     */
    public void setTypeStr(String typeStr) {
        this.typeStr = typeStr;
    }
}
