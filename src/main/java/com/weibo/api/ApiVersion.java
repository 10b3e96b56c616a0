/*
 * Enumerates the API versions, each pairing a Config of error templates with its own choice of
 * error code and its own rendering of a WeiboApiException. The body can be XML, query string or
 * JSON, and V2 can also produce protobuf. A caller resolves the version from the request path with
 * getVersion, falling back to a default that the static block reads from the ConfigLoader. It then
 * calls formatException, which picks the body type from the path suffix unless one is given. The
 * versions differ in field order, in whether error_code is quoted, and in which code fills it.
 */
package com.weibo.api;

import cn.sina.api.commons.util.ApiLogger;
import cn.sina.api.data.protobuf.ErrorPBUtil;

import com.weibo.api.util.EscapeUtils;
import com.weibo.platform.commons.conf.ConfigLoaderFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * API版本,不同版本错误返回值格式存在区别 <li>V1版,{"error_code":"code","error":"xxx"} <li>V2版,{"error_code":code,"error":"xxx"}
 * 
 */
public enum ApiVersion {
    /**
     * api版本1
     */
    V1(1,
       new Config("\"A00006\"",
                  "\"A00001\"",
                  "{\"request\":\"%s\",\"error_code\":\"%s\",\"error\":\"%s\"}",
                  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+"  <hash>\r\n"
                          +"    <request>%s</request>\r\n"+"    <error_code>%s</error_code>\r\n"
                          +"    <error>%s</error>\r\n"+"  </hash>",
                  "request=%s&error_code=%s&error=%s&error_CN=%s"))
    {
        // Prefers the V1 code and falls back to the V2 code only when the V1 code is 0.
        @Override
        public int getErrorCode(ExcepFactor excepFactor)
        {
            int code=excepFactor.getErrorCodeV1();
            if(code==0)
            {
                code=excepFactor.getErrorCodeV2();
            }
            return code;
        }

        @Override
        public String formatException(WeiboApiException e,String path,String type)
        {
            if(path==null)
            {
                throw new IllegalArgumentException(" path argument is null");
            }
            ExcepFactor factor=e.getFactor();
            if(type==null)
            {
                type=getType(path);
            }
            String result;
            // Only xml and queryString are special-cased, so any other type, including pb, gets
            // the JSON template.
            if("xml".equals(type))
            {
                // V1 puts the HTTP status code in error_code and prefixes the message with the V1
                // code. A V1 code of 10001 with message "bad" gives the error text "10001:bad".
                result=String.format(this.getConfig().getXmlErrorFormat(),
                                     path,
                                     factor.getStatus().getStatusCode(),
                                     factor.getErrorCodeV1()+":"+EscapeUtils.escapeXml(e.getMessage()));
            }
            else if(HTTP_FORMAT_TYPE_QUERYSTRING.equals(type))
            {
                // Each text value is URL-encoded so it fits the key=value&... layout; the status
                // code is a number and needs no encoding.
                result=String.format(this.getConfig().getQueryStringErrorFormat(),
                                     encode(path),
                                     factor.getStatus().getStatusCode(),
                                     encode(factor.getErrorCodeV1()+":"+e.getMessage()),
                                     encode(factor.getErrorMsgCn()));
            }
            else
            {
                result=String.format(this.getConfig().getJsonErrorFormat(),
                                     path,
                                     factor.getStatus().getStatusCode(),
                                     factor.getErrorCodeV1()+":"+EscapeUtils.escapeJavaScript(e.getMessage()));
            }
            return result;
        }

    },
    /**
     * api版本2
     */
    V2(2,
       new Config("1",
                  "0",
                  "{\"error\":\"%s\",\"error_code\":%s,\"request\":\"%s\"}",
                  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"+"  <hash>\r\n"+"    <error>%s</error>\r\n"
                          +"    <error_code>%s</error_code>\r\n"
                          +"    <request>%s</request>\r\n"+"  </hash>",
                  "request=%s&error_code=%s&error=%s&error_CN=%s"))
    {
        // V2 always reports the V2 code, with no fallback.
        @Override
        public int getErrorCode(ExcepFactor excepFactor)
        {
            return excepFactor.getErrorCodeV2();
        }

        @Override
        public String formatException(WeiboApiException e,String path,String type)
        {
            if(path==null)
            {
                throw new IllegalArgumentException(" path argument is null");
            }
            ExcepFactor factor=e.getFactor();
            if(type==null)
            {
                type=getType(path);
            }
            String result=null;
            if("xml".equals(type))
            {
                // V2 puts the V2 error code, not the HTTP status, in error_code and adds no code
                // prefix to the message.
                result=String.format(this.getConfig().getXmlErrorFormat(),
                        EscapeUtils.escapeXml(e.getMessage()),
                        factor.getErrorCodeV2(),
                        path);
            }
            else if(HTTP_FORMAT_TYPE_QUERYSTRING.equals(type))
            {
                result = String.format(this.getConfig().getQueryStringErrorFormat(),
                        encode(path),
                        factor.getErrorCodeV2(),
                        encode(e.getMessage()),
                        encode(factor.getErrorMsgCn()));
            }
            else if("json".equals(type))
            {
                result=String.format(this.getConfig().getJsonErrorFormat(),
                                     EscapeUtils.escapeJavaScript(e.getMessage()),
                                     factor.getErrorCodeV2(),
                                     path);
            }
            else
            {
                // Every type other than xml, queryString and json, such as the "pb" from getType,
                // becomes a protobuf body.
                try
                {
                    // The bytes are carried in a String through ISO-8859-1, which maps each byte
                    // to exactly one char. Encoding the String back with ISO-8859-1 therefore
                    // restores the same bytes.
                    result=new String(ErrorPBUtil.toPB(EscapeUtils.escapeJavaScript(e.getMessage()),
                                                       factor.getErrorCodeV2(),
                                                       path),"ISO-8859-1");
                }
                catch(UnsupportedEncodingException e1)
                {
                    // On this failure result stays null, and null is returned.
                    ApiLogger.error("unsupported Encoding. path = "+path);
                }
            }
            return result;
        }

    };
    public static final String DEFAULT_ENCODING="UTF-8";
    private int number;
    private Config config;
    /**
     * This initializer runs before the static block below, so V1 remains the default if that block
     * throws.
     */
    private static ApiVersion DEFAULT_VERSION=V1;
    static
    {
        try
        {
            String versionStr=ConfigLoaderFactory.getConfigLoader().getProperty(ApiEnv.DEFAULT_VERSION_KEY);
            // A missing or non-numeric value gives 1, and zero or negative values are raised to 1.
            // A value above the number of versions, such as 3, makes the array index throw; the
            // catch logs it and V1 remains.
            int version=NumberUtils.toInt(versionStr,1);
            if(version<=0)
            {
                version=1;
            }
            DEFAULT_VERSION=ApiVersion.values()[version-1];
            System.out.println("ApiVersion default api version:"+DEFAULT_VERSION.getNumber());
            ApiLogger.info("ApiVersion default api version:"+DEFAULT_VERSION.getNumber());
        }
        catch(Exception e)
        {
            ApiLogger.error(e);
        }
    }


    private ApiVersion(int number,Config config)
    {
        this.number=number;
        this.config=config;
    }

    public int getNumber()
    {
        return number;
    }

    public Config getConfig()
    {
        return config;
    }

    /**
     * Picks which of the factor's codes a response of this version reports.
     */
    public abstract int getErrorCode(ExcepFactor excepFactor);

    public abstract String formatException(WeiboApiException e,String path,String type);

    /**
     * Derives the body type from the path suffix through getType.
     */
    public String formatException(WeiboApiException e,String path)
    {
        return formatException(e,path,getType(path));
    }

    public void formatException(WeiboApiException e,String path,Writer writer) throws IOException
    {
        formatException(e,path,writer,getType(path));
    }

    /**
     * The whole body is built as one String first and then written in a single call.
     */
    public void formatException(WeiboApiException e,String path,Writer writer,String type) throws IOException
    {
        writer.write(formatException(e,path,type));
    }

    public static ApiVersion getDefaultVersion()
    {
        return DEFAULT_VERSION;
    }

    public static void setDefaultVersion(ApiVersion version)
    {
        DEFAULT_VERSION=version;
    }


    /**
     * 根据url获取api版本
     * 
     */
    public static ApiVersion getVersion(String requestUrl, ApiVersion defaultVersion)
    {
        // Adding a slash when it is missing lets "2/x" and "/2/x" parse the same way.
        StringBuilder buf=new StringBuilder();
        if(!requestUrl.startsWith("/"))
        {
            buf.append("/");
        }
        buf.append(requestUrl);
        // At least one character must follow the leading slash, so "/" or an empty URL returns the
        // default.
        if(buf.length()>=2)
        {
            // 接口后面可能是.json或者.xml或者.pb,也可能是接口名字,所以后面没有"/"的情况也支持
            int nextSplit=buf.indexOf("/",1);
            String versionStr;
            if(nextSplit<0)
            {
                versionStr=buf.substring(1);
            }
            else
            {
                versionStr=buf.substring(1,nextSplit);
            }
            // "/2/statuses/show.json" gives "2" and returns V2, while "/statuses/show.json" gives
            // a non-numeric segment and returns the default. "/3/x" is numeric but out of range,
            // and a digit string too large for an int parses to 0; both return the default.
            if(StringUtils.isNumeric(versionStr))
            {
                int version=NumberUtils.toInt(versionStr,0);
                if(version>0&&version<=ApiVersion.values().length)
                {
                    return ApiVersion.values()[version-1];
                }
                return defaultVersion;
            }
        }
        return defaultVersion;
    }

    /**
     * API版本配置
     * 
     */
    public static class Config {
        /**
         * JSONP result codes: V1 holds them with quotes so they render as JSON strings, and V2
         * holds them as bare numbers.
         */
        private String jsonpSuccessCode;
        private String jsonpErrorCode;
        /**
         * Filled by String.format with three values, or four for the query-string template, in the
         * order each version's formatException passes them.
         */
        private String jsonErrorFormat;
        private String xmlErrorFormat;
        private String queryStringErrorFormat;

        private Config(String jsonpSuccessCode,
                       String jsonpErrorCode,
                       String jsonErrorformat,
                       String xmlErrorFormat,
                       String queryStringErrorFormat)
        {
            this.jsonpSuccessCode=jsonpSuccessCode;
            this.jsonpErrorCode=jsonpErrorCode;
            this.jsonErrorFormat=jsonErrorformat;
            this.xmlErrorFormat=xmlErrorFormat;
            this.queryStringErrorFormat=queryStringErrorFormat;
        }

        public String getJsonpSuccessCode()
        {
            return jsonpSuccessCode;
        }

        public String getJsonpErrorCode()
        {
            return jsonpErrorCode;
        }

        public String getJsonErrorFormat()
        {
            return jsonErrorFormat;
        }

        public String getXmlErrorFormat()
        {
            return xmlErrorFormat;
        }

        public String getQueryStringErrorFormat()
        {
            return queryStringErrorFormat;
        }
    }

    private static String getType(String path)
    {
        // The "_pb.json" check must come before the JSON fallback, because such paths also end in
        // ".json". queryString is never returned here and is reached only through an explicit type
        // argument.
        if(path.endsWith(".xml"))
        {
            return "xml";
        }
        else if(path.endsWith("_pb.json"))
        {
            return "pb";
        }
        return "json";
    }

    public static final String HTTP_FORMAT_TYPE_QUERYSTRING="queryString";
    
    /**
     * URL-encodes with UTF-8; if that encoding is rejected, the text is returned unencoded.
     */
    private static String encode(String str)
    {
        try
        {
            return URLEncoder.encode(str,DEFAULT_ENCODING);
        }
        catch(UnsupportedEncodingException e)
        {
            ApiLogger.error(e);
            return str;
        }
    }
}
