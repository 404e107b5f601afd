/*
 * Stand-in for the shop vendor's sign-in service at WelcomeActivity.LOGIN_ENDPOINT. That service is
 * not part of this app and is not rebuilt here; this plain stand-in answers the app's login request
 * from the accounts it is given, so that the login can run on this machine.
 *
 * It serves HTTPS on port 443 of the loopback address with the JVM's default SSL context (the build
 * makes its key store, see pom.xml), and the JVM's hosts file maps the endpoint's host to it.
 */
package signin;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SignInStandIn extends NanoHTTPD {

    /** email → {password, slug, redirect} */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();

    public SignInStandIn() throws Exception {
        super("127.0.0.1", 443);
        makeSecure(SSLContext.getDefault().getServerSocketFactory(), null);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** Adds an account; an empty redirect lets the app build the home URL from the slug. */
    public void addAccount(String email, String password, String slug, String redirect) {
        accounts.put(email, new String[] {password, slug, redirect});
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.POST || !"/app_login.php".equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            Map<String, String> body = new HashMap<>();
            session.parseBody(body);
            JSONObject request = new JSONObject(body.getOrDefault("postData", "{}"));
            String[] account = accounts.get(request.optString("email"));
            JSONObject reply = new JSONObject();
            if (account == null || !account[0].equals(request.optString("password"))) {
                reply.put("success", false).put("message", "อีเมลหรือรหัสผ่านไม่ถูกต้อง");
                return json(Response.Status.UNAUTHORIZED, reply);
            }
            reply.put("success", true)
                    .put("slug", account[1])
                    .put("redirect", account[2])
                    .put("is_mobile", "mobile".equals(session.getHeaders().get("x-app-mode")));
            Response response = json(Response.Status.OK, reply);
            // Spelled as a real server spells it; the app looks the header up by this exact name.
            response.addHeader("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; Secure");
            return response;
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
    }

    private static Response json(Response.Status status, JSONObject reply) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", reply.toString());
    }
}
