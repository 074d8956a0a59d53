/*
 * Stand-in for the point service (https://api.point-service.jp/cpapi/), which can't be reached
 * from here: a small HTTP server on a loopback port serving updMember, the one request the app
 * sends. It checks the tenant, shop, member and signing of a request, and keeps each known
 * member's device token (customAttribute98).
 */
package cpapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PointServer {

    private static final String TENANT_CD = "60027";
    private static final String SHOP_CD = "9999";
    private static final String SIGNING_KEY = "SIGNING_KEY_PLACEHOLDER";

    private final Set<String> members;
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Serves at baseUrl (such as http://127.0.0.1:18089/cpapi/) for the given member ids. */
    public PointServer(String baseUrl, String... memberIds) throws IOException {
        members = Set.of(memberIds);
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath() + "updMember", this::updMember);
        server.start();
    }

    /** The device token last stored for a member, or null. */
    public String deviceToken(String memberId) {
        return deviceTokens.get(memberId);
    }

    public void stop() {
        server.stop(0);
    }

    private void updMember(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String member = params.get("netShopMemberId");
        int signingAt = query == null ? -1 : query.lastIndexOf("&signing=");
        boolean ok = signingAt >= 0
                && TENANT_CD.equals(params.get("tenantCd"))
                && SHOP_CD.equals(params.get("shopCd"))
                && members.contains(member)
                && params.containsKey("customAttribute98")
                && md5(query.substring(0, signingAt) + SIGNING_KEY).equals(params.get("signing"));
        if (ok) {
            deviceTokens.put(member, params.get("customAttribute98"));
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Result><UpdStatus>"
                + (ok ? "ok" : "error") + "</UpdStatus></Result>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "Windows-31J"));
                }
            }
        }
        return params;
    }

    /** Hex MD5 of the MS932 bytes of the text. */
    private static String md5(String text) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("MS932"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
