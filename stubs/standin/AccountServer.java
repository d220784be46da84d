// Stand-in for the account/profile API (OAuth token, identify, whoami, Wi-Fi profiles, authorise,
// diagnose, ip). Accounts come from data/accounts.json; tokens, keys and diagnostic ids are
// issued per request and kept in memory.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AccountServer implements StandInServers.Handler {

    static final String MOBILE_CLIENT = "YOUR_MOBILE_CLIENT_ID";
    static final String MEDIA_CLIENT = "YOUR_MEDIA_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    private static final int TOKEN_SECONDS = 3600;

    static class Account {
        String channel;
        String username;
        String password;
        String state;
        String network_address;
        List<String> messages;
        List<Map<String, Object>> profiles;
    }

    static class Accounts {
        List<Account> accounts;
    }

    static class Session {
        final Account account;
        final long expiresAt;
        final String diagnostic;

        Session(Account account, long expiresAt, String diagnostic) {
            this.account = account;
            this.expiresAt = expiresAt;
            this.diagnostic = diagnostic;
        }
    }

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Account> keys = new ConcurrentHashMap<>();

    AccountServer(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public StandInServers.Reply handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandInServers.parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method) && path.equals("/as/token.oauth2")) {
            return token(StandInServers.parseForm(StandInServers.readBody(exchange)));
        }
        if ("GET".equals(method) && path.equals("/id/identify")) {
            return identify(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        if ("GET".equals(method) && path.equals("/id/whoami")) {
            return whoami(query.get("key"));
        }
        if ("GET".equals(method) && path.equals("/") && "json".equals(query.get("format"))) {
            JsonObject ip = new JsonObject();
            ip.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            return StandInServers.Reply.json(ip);
        }
        Session session = session(exchange.getRequestHeaders().getFirst("Authorization"));
        if (path.equals("/profile/ssids") || path.startsWith("/wfsresource/api/")) {
            if (session == null) {
                return StandInServers.Reply.error(401, "invalid_token", "missing or expired token");
            }
            if ("GET".equals(method) && path.equals("/profile/ssids")) {
                return StandInServers.Reply.json(session.account.profiles);
            }
            if ("GET".equals(method) && path.equals("/wfsresource/api/authorise")) {
                return StandInServers.Reply.json(diagnoseResponse(session, false));
            }
            if ("POST".equals(method) && path.equals("/wfsresource/api/diagnose")) {
                JsonObject request = StandInServers.gson().fromJson(
                        StandInServers.readBody(exchange), JsonObject.class);
                String diagnostic = request != null && request.has("diagnostic")
                        ? request.get("diagnostic").getAsString() : null;
                // Broadband (media) clients send back the diagnostic id from authorise.
                if (!"mobile".equals(session.account.channel) && !session.diagnostic.equals(diagnostic)) {
                    return StandInServers.Reply.error(400, "invalid_request", "unknown diagnostic");
                }
                return StandInServers.Reply.json(diagnoseResponse(session, true));
            }
        }
        return StandInServers.Reply.error(404, "not_found", method + " " + path);
    }

    private StandInServers.Reply token(Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        boolean mobile = MOBILE_CLIENT.equals(clientId);
        if (!(mobile || MEDIA_CLIENT.equals(clientId)) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            return StandInServers.Reply.error(401, "invalid_client", "unknown client");
        }
        String validator = mobile ? "mobileLdapPcv" : "centralLdapPcv";
        if (!"password".equals(form.get("grant_type")) || !validator.equals(form.get("validator_id"))) {
            return StandInServers.Reply.error(400, "unsupported_grant_type", "password grant with " + validator);
        }
        Account account = find(mobile ? "mobile" : "media", form.get("username"));
        // Mobile clients send the lower-case SHA-256 hex of the password, broadband ones the password.
        String expected = account == null ? null : mobile ? sha256Hex(account.password) : account.password;
        if (expected == null || !expected.equals(form.get("password"))) {
            return StandInServers.Reply.error(400, "invalid_grant", "bad username or password");
        }
        String token = newId(32);
        sessions.put(token, new Session(account,
                System.currentTimeMillis() + TOKEN_SECONDS * 1000L, "diag-" + newId(8)));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("expires_in", String.valueOf(TOKEN_SECONDS));
        return StandInServers.Reply.json(reply);
    }

    private StandInServers.Reply identify(String remoteAddress) throws IOException {
        for (Account account : load().accounts) {
            if ("mobile".equals(account.channel) && remoteAddress.equals(account.network_address)) {
                String key = newId(16);
                keys.put(key, account);
                JsonObject reply = new JsonObject();
                reply.addProperty("key", key);
                return StandInServers.Reply.json(reply);
            }
        }
        return StandInServers.Reply.error(400, "unknown_subscriber", "no mobile subscriber at " + remoteAddress);
    }

    private StandInServers.Reply whoami(String key) {
        if (key == null || key.isEmpty()) {
            return StandInServers.Reply.error(400, "invalid_request", "key missing");
        }
        Account account = keys.get(key);
        if (account == null) {
            return StandInServers.Reply.error(404, "unknown_key", "key not issued");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("msisdn", account.username);
        reply.addProperty("password", account.password);
        return StandInServers.Reply.json(reply);
    }

    /**
     * The first return code gives the account state (status "0" only for an active account); a
     * diagnose adds the account's messages and its profile count.
     */
    private JsonObject diagnoseResponse(Session session, boolean diagnose) {
        Account account = session.account;
        List<Map<String, String>> codes = new ArrayList<>();
        codes.add(code(statusOf(account.state), "Account " + account.state));
        if (diagnose) {
            if (account.messages != null) {
                for (String message : account.messages) {
                    codes.add(code("0", message));
                }
            }
            int profiles = account.profiles == null ? 0 : account.profiles.size();
            codes.add(code("0", profiles + " Wi-Fi profile(s) on the account"));
        }
        JsonObject returnCodes = new JsonObject();
        returnCodes.add("returnCode", StandInServers.gson().toJsonTree(codes));
        JsonObject reply = new JsonObject();
        reply.addProperty("diagnostic", session.diagnostic);
        reply.add("returnCodes", returnCodes);
        return reply;
    }

    private static String statusOf(String state) {
        if ("active".equals(state)) {
            return "0";
        }
        return "suspended".equals(state) ? "2" : "1";
    }

    private static Map<String, String> code(String status, String message) {
        Map<String, String> code = new java.util.LinkedHashMap<>();
        code.put("status", status);
        code.put("message", message);
        return code;
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Session session = sessions.get(authorization.substring("Bearer ".length()));
        return session == null || session.expiresAt < System.currentTimeMillis() ? null : session;
    }

    private Account find(String channel, String username) throws IOException {
        for (Account account : load().accounts) {
            if (channel.equals(account.channel) && account.username.equalsIgnoreCase(String.valueOf(username))) {
                return account;
            }
        }
        return null;
    }

    private Accounts load() throws IOException {
        return StandInServers.readData(dataDir, "accounts.json", Accounts.class);
    }

    private String newId(int bytes) {
        return new BigInteger(1, randomBytes(bytes)).toString(16);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
