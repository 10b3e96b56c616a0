/*
 * Holds one API error: its codes for the two API versions, its HTTP status and its English and
 * Chinese messages. WeiboApiException carries one of these to say which error occurred.
 */
package com.weibo.api;

import java.text.MessageFormat;

import javax.ws.rs.core.Response.Status;

/**
 * 错误因子: V1与V2的错误码, http状态, 英文与中文错误描述. 描述中的{0},{1}...由getErrorMsg(Object[])填入.
 */
public class ExcepFactor {
    /**
     * Generic system error: code 10001 in both versions and HTTP 500.
     */
    public static final ExcepFactor E_DEFAULT=new ExcepFactor(10001,10001,Status.INTERNAL_SERVER_ERROR,"system error!","系统错误!");

    private int errorCodeV1;
    private int errorCodeV2;
    private Status status;
    private String errorMsg;
    private String errorMsgCn;

    public ExcepFactor(int errorCodeV1,int errorCodeV2,Status status,String errorMsg,String errorMsgCn)
    {
        this.errorCodeV1=errorCodeV1;
        this.errorCodeV2=errorCodeV2;
        this.status=status;
        this.errorMsg=errorMsg;
        this.errorMsgCn=errorMsgCn;
    }

    public int getErrorCodeV1()
    {
        return errorCodeV1;
    }

    public int getErrorCodeV2()
    {
        return errorCodeV2;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Fills {0}, {1}... in the English message with MessageFormat. With "target {0} does not
     * exist" and args {"weibo"} the result is "target weibo does not exist".
     */
    public String getErrorMsg(Object[] args)
    {
        return MessageFormat.format(errorMsg,args);
    }

    public String getErrorMsgCn()
    {
        return errorMsgCn;
    }
}
