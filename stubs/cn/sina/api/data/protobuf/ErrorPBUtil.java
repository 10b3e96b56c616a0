package cn.sina.api.data.protobuf;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Stand-in for the platform's protobuf error body: a message with field 1 error (string), field 2
 * error_code (int32) and field 3 request (string).
 */
public class ErrorPBUtil {

    public static byte[] toPB(String error, int errorCode, String request) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        try {
            out.writeString(1, error);
            out.writeInt32(2, errorCode);
            out.writeString(3, request);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
