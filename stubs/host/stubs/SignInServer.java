// Stand-in for the sign-in service (not rebuilt): a small HTTP server on this machine answering
// POST …/accounts:signInWithPassword from an accounts file. Each account has email and password;
// its other fields (restaurantId, role, restaurants …) become claims of the ID token, a JWT with
// sub, email, iat and exp one hour ahead. Unknown email: EMAIL_NOT_FOUND; wrong password:
// INVALID_PASSWORD. Uses org.json, so run it with the android-all jar on the class path:
// java -cp ~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
//     stubs/host/stubs/SignInServer.java stubs/accounts.json 9099
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignInServer implements AutoCloseable {
    private final HttpServer server;
    private final File accountsFile;
    private final byte[] secret = new byte[32];

    public SignInServer(File accountsFile, int port) throws IOException {
        this.accountsFile = accountsFile;
        new SecureRandom().nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give the app as "firebase.auth.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            // Neither the HTTP method nor the API key query parameter is checked beyond this path
            // test, so any POST whose path ends in accounts:signInWithPassword is served, unlike
            // the Firebase endpoint, which rejects a missing or invalid key.
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/accounts:signInWithPassword")) {
                status = 404;
                answer = error(404, "NOT_FOUND");
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                answer = signIn(request.optString("email"), request.optString("password"));
                if (answer.has("error")) {
                    status = 400;
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = error(400, "INVALID_REQUEST: " + e.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject signIn(String email, String password) throws Exception {
        JSONArray accounts = new JSONArray(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (!account.optString("email").equalsIgnoreCase(email)) {
                continue;
            }
            if (!account.optString("password").equals(password)) {
                return error(400, "INVALID_PASSWORD");
            }
            long now = System.currentTimeMillis() / 1000;
            String uid = "uid-" + Integer.toHexString(account.getString("email").toLowerCase().hashCode());
            JSONObject claims = new JSONObject().put("sub", uid).put("email", account.getString("email"))
                    .put("iat", now).put("exp", now + 3600);
            for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("email") && !key.equals("password")) {
                    claims.put(key, account.get(key));
                }
            }
            // The reply has no refreshToken, unlike Firebase's sign-in reply, and localId is a
            // hash of the lower-cased email rather than a stored account id.
            return new JSONObject().put("idToken", jwt(claims)).put("email", account.getString("email"))
                    .put("localId", uid).put("expiresIn", "3600");
        }
        return error(400, "EMAIL_NOT_FOUND");
    }

    /**
     * Signed with HS256 and a key drawn at each start, so only this process could check it, unlike
     * Firebase ID tokens, which are RS256-signed and checkable with published public keys.
     */
    private String jwt(JSONObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return unsigned + "." + b64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: SignInServer <accounts.json> <port>");
            System.exit(2);
        }
        SignInServer server = new SignInServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("SignInServer at " + server.url() + " (accounts from " + args[0] + ")");
        Thread.currentThread().join();
    }
}
