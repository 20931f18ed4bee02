/*
 * Stand-in for the core SDK's contract of a client that sends its uploads.
 */
package io.heap.core.upload.contract;

import java.util.Map;

public interface ExternalNetworkClient {
    enum RequestMethod { GET, POST, PUT }

    int uploadMessage(String endpoint, byte[] payload, Map<String, String> headers, RequestMethod method);
}
