/*
 * Deprecated WeiboApiException whose constructors take the message from the factor or from the
 * factor's text filled with arguments. A wrapped exception is mapped to E_DEFAULT.
 */
package com.weibo.api;

/**
 * 已废弃的自定义异常.
 * 
 * @see ExcepFactor
 * 
 */
@Deprecated
public class MblogException extends WeiboApiException {
    private static final long serialVersionUID=-6705744099814945437L;

    public MblogException(ExcepFactor factor)
    {
        this(factor,factor.getErrorMsg());
    }

    public MblogException(ExcepFactor factor,Object message)
    {
        super(factor,message);
    }

    public MblogException(ExcepFactor factor,Object[] args)
    {
        this(factor,factor.getErrorMsg(args));
    }

    /**
     * Only the wrapped exception's message is kept; the exception itself is not attached as a
     * cause.
     */
    public MblogException(Exception e)
    {
        this(ExcepFactor.E_DEFAULT,e.getMessage());
    }
}
