/*
 * Unchecked exception pairing an ExcepFactor, which supplies the codes and HTTP status, with a
 * message text.
 */
package com.weibo.api;

/**
 * API异常, 由ExcepFactor给出错误码与http状态, message给出错误描述.
 */
public class WeiboApiException extends RuntimeException {
    private static final long serialVersionUID=3391622390213472546L;

    private ExcepFactor factor;

    public WeiboApiException(ExcepFactor factor,Object message)
    {
        // A null message stays null rather than becoming the string "null".
        super(message==null?null:message.toString());
        this.factor=factor;
    }

    public ExcepFactor getFactor()
    {
        return factor;
    }
}
