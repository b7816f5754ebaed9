/*
 * Stand-in for the fingerprint server, listening on this machine's loopback address for tests.
 * It opens the sealed fingerprint that FPRestore sends, from the 74 cookie of
 * GET /TSPD/<id>?type=N or from collected_atts in the JSON of POST .../restore_fp/mobile/...,
 * and answers the hex of a B2B6 message: a key and the gigo. A fingerprint that carries no gigo
 * gets a new one made from its content; one that carries a gigo keeps it.
 */
package fpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class FingerprintServer implements AutoCloseable {
    private static final long MASK = 0xFFFFFFFFL;
    private static final long DELTA = 0x9E3779B9L;
    private static final int ROUNDS = 32;
    private static final int BLOCK = 8;

    private final HttpServer server;
    private final String fullIntegrationId;
    private final String sealKey;

    /** The gigo that the last fingerprint carried, null when it carried none. */
    public volatile String receivedGigo;
    /** The gigo and the key of the last answer. */
    public volatile String gigo;
    public volatile String key;

    public FingerprintServer(String fullIntegrationId, String shortIntegrationId, String secret) throws IOException {
        this.fullIntegrationId = fullIntegrationId;
        this.sealKey = shortIntegrationId + secret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String sealed = null;
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/TSPD/")) {
                String cookies = exchange.getRequestHeaders().getFirst("Cookie");
                for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
                    String value = cookie.substring(cookie.indexOf('=') + 1).trim();
                    // the fingerprint is sealed as version 07, behind the full integration id
                    if (value.startsWith(fullIntegrationId + "07")) {
                        sealed = value.substring(fullIntegrationId.length());
                    }
                }
            } else if (path.contains("/restore_fp/mobile/")) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                sealed = new JSONObject(body).getString("collected_atts").substring(fullIntegrationId.length());
            }
            if (sealed == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] reply = answer(unseal(sealed)).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * The fingerprint starts with a 4-byte integer, the gigo flag and the gigo as a Buf65535.
     */
    private String answer(String fingerprint) throws Exception {
        int length = fingerprint.charAt(5) | fingerprint.charAt(6) << 8;
        String sentGigo = fingerprint.substring(7, 7 + length);
        receivedGigo = fingerprint.charAt(4) == 1 ? sentGigo : null;
        String newGigo = receivedGigo != null ? receivedGigo : sha256Hex(fingerprint.substring(7 + length));
        gigo = newGigo;
        key = sha256Hex(newGigo + sealKey);
        String message = (char) key.length() + key + (char) (newGigo.length() & 0xFF) + (char) (newGigo.length() >> 8) + newGigo;
        StringBuilder hex = new StringBuilder();
        for (char c : message.toCharArray()) {
            hex.append(String.format("%02x", (int) c));
        }
        return hex.toString();
    }

    /**
     * Undoes the seal: after the two chars of the version comes the hex of 8-char blocks, a random
     * one first; each block is deciphered and XORed with the block before it, then the padding goes.
     */
    private String unseal(String sealed) {
        String blocks = fromHex(sealed.substring(2));
        long[] words = words(sealKey);
        long[] key = new long[4];
        for (int i = 0; i < words.length; i++) {
            key[i % 4] = (swap32(key[i % 4]) + words[i]) & MASK;
        }
        StringBuilder msg = new StringBuilder();
        for (int i = BLOCK; i < blocks.length(); i += BLOCK) {
            long[] v = words(blocks.substring(i, i + BLOCK));
            long sum = DELTA * ROUNDS & MASK;
            for (int r = 0; r < ROUNDS; r++) {
                v[1] = (v[1] - mix(v[0], sum, key[(int) (sum >> 11 & 3)])) & MASK;
                v[0] = (v[0] - mix(v[1], sum, key[(int) (sum & 3)])) & MASK;
                sum = (sum - DELTA) & MASK;
            }
            for (int j = 0; j < BLOCK; j++) {
                msg.append((char) ((v[j / 4] >> (24 - j % 4 * 8) & 0xFF) ^ blocks.charAt(i - BLOCK + j)));
            }
        }
        return msg.substring(0, msg.length() - msg.charAt(msg.length() - 1) - 1);
    }

    private static long mix(long v, long sum, long k) {
        return ((swap32(v) + (v ^ sum)) & MASK) ^ k;
    }

    private static long swap32(long x) {
        return (x >> 24 & 0xFF) | (x & 0xFF) << 24 | (x & 0xFF00) << 8 | (x >> 8 & 0xFF00);
    }

    /** Big-endian 32-bit words of 4 chars each, the last one of what is left. */
    private static long[] words(String s) {
        long[] words = new long[(s.length() + 3) / 4];
        for (int i = 0; i < s.length(); i++) {
            words[i / 4] = ((words[i / 4] << 8) + s.charAt(i)) & MASK;
        }
        return words;
    }

    private static String fromHex(String hex) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            s.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return s.toString();
    }

    private static String sha256Hex(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().substring(0, 32);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
