/*
 * Pins the exact error output of both API versions for one exception in JSON, XML, query-string
 * and protobuf form. The format follows the path suffix or an explicit type. Also covers the V1
 * fallback to the V2 code, version detection from the request path, and how MblogException gets
 * its message and factor.
 */
package com.weibo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.protobuf.CodedInputStream;

import javax.ws.rs.core.Response.Status;

import org.junit.Test;

public class ApiVersionTest {

    /**
     * The message contains quotes and angle brackets, so each format's escaping shows in the
     * expected strings.
     */
    private final WeiboApiException error = new WeiboApiException(ExcepFactor.E_DEFAULT, "bad \"input\" <x>");

    @Test
    public void v1FormatsJsonXmlAndQueryString() {
        // V1 puts the HTTP status 500 in error_code as a quoted string and prefixes the message
        // with the V1 code, "10001:".
        assertEquals("{\"request\":\"/1/a.json\",\"error_code\":\"500\",\"error\":\"10001:bad \\\"input\\\" <x>\"}",
                ApiVersion.V1.formatException(error, "/1/a.json"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n  <hash>\r\n    <request>/1/a.xml</request>\r\n"
                + "    <error_code>500</error_code>\r\n    <error>10001:bad &quot;input&quot; &lt;x&gt;</error>\r\n  </hash>",
                ApiVersion.V1.formatException(error, "/1/a.xml"));
        // Query-string output is URL-encoded and adds error_CN from the Chinese message. This path
        // has no suffix, so the type is passed explicitly.
        assertEquals("request=%2F1%2Fa&error_code=500&error=10001%3Abad+%22input%22+%3Cx%3E&error_CN=%E7%B3%BB%E7%BB%9F%E9%94%99%E8%AF%AF%21",
                ApiVersion.V1.formatException(error, "/1/a", ApiVersion.HTTP_FORMAT_TYPE_QUERYSTRING));
    }

    @Test
    public void v2FormatsJsonXmlQueryStringAndPb() throws Exception {
        // V2 writes the V2 code as a JSON number, with the fields ordered error, error_code,
        // request.
        assertEquals("{\"error\":\"bad \\\"input\\\" <x>\",\"error_code\":10001,\"request\":\"/2/a.json\"}",
                ApiVersion.V2.formatException(error, "/2/a.json"));
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n  <hash>\r\n    <error>bad &quot;input&quot; &lt;x&gt;</error>\r\n"
                + "    <error_code>10001</error_code>\r\n    <request>/2/a.xml</request>\r\n  </hash>",
                ApiVersion.V2.formatException(error, "/2/a.xml"));
        assertEquals("request=%2F2%2Fa&error_code=10001&error=bad+%22input%22+%3Cx%3E&error_CN=%E7%B3%BB%E7%BB%9F%E9%94%99%E8%AF%AF%21",
                ApiVersion.V2.formatException(error, "/2/a", ApiVersion.HTTP_FORMAT_TYPE_QUERYSTRING));

        // A path ending in _pb.json yields protobuf bytes carried in a String. ISO-8859-1 turns
        // each char back into one byte.
        String pb = ApiVersion.V2.formatException(error, "/2/a_pb.json");
        CodedInputStream in = CodedInputStream.newInstance(pb.getBytes("ISO-8859-1"));
        // readTag() >>> 3 gives the field number: fields 1, 2 and 3 hold the message, the code and
        // the request, and a tag of 0 marks the end of input.
        assertEquals(1, in.readTag() >>> 3);
        // The protobuf message keeps the JSON-style backslash escaping of the quotes.
        assertEquals("bad \\\"input\\\" <x>", in.readString());
        assertEquals(2, in.readTag() >>> 3);
        assertEquals(10001, in.readInt32());
        assertEquals(3, in.readTag() >>> 3);
        assertEquals("/2/a_pb.json", in.readString());
        assertEquals(0, in.readTag());
    }

    @Test
    public void v1FallsBackToV2CodeOnlyWhenItsOwnIsZero() {
        ExcepFactor v2Only = new ExcepFactor(0, 20003, Status.FORBIDDEN, "m", "m");
        // A V1 code of 0 makes V1 report the V2 code, 20003; a non-zero V1 code such as 10001 is
        // used as it is.
        assertEquals(20003, ApiVersion.V1.getErrorCode(v2Only));
        assertEquals(10001, ApiVersion.V1.getErrorCode(ExcepFactor.E_DEFAULT));
    }

    @Test
    public void versionComesFromTheFirstPathSegment() {
        // Only a first path segment of exactly "1" or "2" picks a version, with or without a
        // leading slash. "3", "2.json" and an empty segment give back the supplied default.
        assertSame(ApiVersion.V2, ApiVersion.getVersion("/2/statuses/update.json", ApiVersion.V1));
        assertSame(ApiVersion.V1, ApiVersion.getVersion("1/statuses", ApiVersion.V2));
        assertSame(ApiVersion.V2, ApiVersion.getVersion("/2", ApiVersion.V1));
        assertSame(ApiVersion.V1, ApiVersion.getVersion("/3/statuses", ApiVersion.V1));
        assertSame(ApiVersion.V1, ApiVersion.getVersion("/2.json", ApiVersion.V1));
        assertSame(ApiVersion.V2, ApiVersion.getVersion("/", ApiVersion.V2));
    }

    @Test
    public void mblogExceptionCarriesTheFactorMessage() {
        ExcepFactor factor = new ExcepFactor(20101, 20101, Status.BAD_REQUEST, "target {0} does not exist", "{0}不存在");
        // The args fill {0} in the English message to form the exception message.
        MblogException withArgs = new MblogException(factor, new Object[] {"weibo"});
        assertEquals("target weibo does not exist", withArgs.getMessage());
        assertSame(factor, withArgs.getFactor());
        assertEquals("system error!", new MblogException(ExcepFactor.E_DEFAULT).getMessage());
        // Wrapping a plain exception gives E_DEFAULT as the factor and keeps the cause's message.
        MblogException wrapped = new MblogException(new IllegalStateException("io down"));
        assertSame(ExcepFactor.E_DEFAULT, wrapped.getFactor());
        assertEquals("io down", wrapped.getMessage());
    }
}
