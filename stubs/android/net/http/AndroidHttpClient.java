/*
 * Stand-in for Android's android.net.http.AndroidHttpClient, which a device ships in
 * org.apache.http.legacy and no package registry serves. Only the member that
 * Connection calls is here.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

    // The entity's content, unzipped when the server sent it gzip-encoded
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream stream = entity.getContent();
        Header encoding = entity.getContentEncoding();
        if (stream != null && encoding != null && encoding.getValue() != null
                && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GZIPInputStream(stream);
        }
        return stream;
    }
}
