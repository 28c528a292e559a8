package obvetra.application.evvolin.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data request body made of file parts, built in memory so that its length is
 * known before it is written.
 */
public class SimpleMultipartEntity {
    private static final String CRLF = "\r\n";

    private final String mBoundary = "----EvvoLinBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream mParts = new ByteArrayOutputStream();

    /**
     * Adds one file part under the form field name, with the file name and content type given.
     */
    public void addPart(String name, String fileName, byte[] data, String contentType) {
        String header = "--" + mBoundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + contentType + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF;
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        mParts.write(headerBytes, 0, headerBytes.length);
        mParts.write(data, 0, data.length);
        mParts.write('\r');
        mParts.write('\n');
    }

    public Header getContentType() {
        return new Header("multipart/form-data; boundary=" + mBoundary);
    }

    public long getContentLength() {
        return mParts.size() + closing().length;
    }

    public void writeTo(OutputStream out) throws IOException {
        mParts.writeTo(out);
        out.write(closing());
    }

    private byte[] closing() {
        return ("--" + mBoundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The value of the Content-Type request header.
     */
    public static class Header {
        private final String mValue;

        Header(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
