/* Part of the local backend (see LocalBackend): the endpoints of one area of the app. */
package localbackend;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start of the app (data/start.json):
 * <ul>
 * <li>the config host: the global config's timestamp file ({timestamp, src}) and the global config at src; every
 * file of "files" (Login.json, the translation / GSD / CF files of a language, help files) at its path, and its
 * "_timestamp" twin ({timestamp}). A translation file also carries the "translation" sections of the other
 * areas' data files, so each area's screen texts are served with it;</li>
 * <li>POST {api}/Token: grant_type=password (checks the user's password; a blocked user gets 403, a wrong
 * username or password 400 invalid_grant), grant_type=refresh_token (the refresh token as Bearer) and
 * grant_type=client_credentials; issued tokens are kept in "tokens" / "refreshTokens";</li>
 * <li>POST /oauth/token and /as/token.oauth2 (the Janrain and PingID hosts' token endpoints): the same, the refresh
 * token also as form field refresh_token (OAuth);</li>
 * <li>GET {api}/Users: the user context of the Bearer token's user (401 for an unknown token);</li>
 * <li>POST {api}/ResetPassword (form username=): recorded in "passwordResets"; 400 for an unknown user.</li>
 * </ul>
 */
final class StartHandlers {

    private static final String AREA = "start";
    private static final String API = "/(prodapi|devapi)";

    private StartHandlers() {
    }

    static void register(LocalBackend backend) {
        JSONObject config = backend.data(AREA).optJSONObject("config");
        if (config != null) {
            backend.route("GET", java.util.regex.Pattern.quote(config.optString("timestampPath")), req -> {
                JSONObject cfg = backend.data(AREA).getJSONObject("config");
                return LocalBackend.Response.ok(new JSONObject().put("timestamp", cfg.getLong("timestamp"))
                        .put("src", cfg.getString("src")));
            });
            backend.route("GET", java.util.regex.Pattern.quote(config.optString("src")),
                    req -> LocalBackend.Response.ok(backend.data(AREA).getJSONObject("config").getJSONObject("global")));
        }
        JSONObject files = backend.data(AREA).optJSONObject("files");
        if (files != null) {
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                final String path = it.next();
                backend.route("GET", java.util.regex.Pattern.quote(path), req -> file(backend, path));
                String stamp = path.substring(0, path.length() - ".json".length()) + "_timestamp.json";
                backend.route("GET", java.util.regex.Pattern.quote(stamp), req -> LocalBackend.Response.ok(
                        new JSONObject().put("timestamp", backend.data(AREA).getJSONObject("files").getJSONObject(path).getLong("timestamp"))));
            }
        }
        backend.route("POST", API + "/Token", req -> token(backend, req));
        // The identity providers' token endpoints (Janrain, PingID) are the same token endpoint.
        backend.route("POST", "/oauth/token|/as/token\\.oauth2", req -> token(backend, req));
        backend.route("GET", API + "/Users", req -> {
            String username = bearerUser(backend, req, "tokens");
            JSONObject user = username == null ? null : user(backend, username);
            if (user == null) {
                return LocalBackend.Response.error(401, "Authorization has been denied for this request.");
            }
            return LocalBackend.Response.ok(user.getJSONObject("User"));
        });
        backend.route("POST", API + "/ResetPassword", req -> {
            String username = req.form().get("username");
            JSONObject user = username == null ? null : user(backend, username);
            if (user == null) {
                return LocalBackend.Response.error(400, "The user name is not known.");
            }
            JSONArray resets = backend.data(AREA).optJSONArray("passwordResets");
            if (resets == null) {
                resets = new JSONArray();
                backend.data(AREA).put("passwordResets", resets);
            }
            resets.put(new JSONObject().put("username", username).put("time", System.currentTimeMillis()));
            return LocalBackend.Response.ok(new JSONObject().put("Success", true));
        });
    }

    /** A config host file; a translation file gets the other areas' translation sections merged in. */
    private static LocalBackend.Response file(LocalBackend backend, String path) throws Exception {
        JSONObject entry = backend.data(AREA).getJSONObject("files").getJSONObject(path);
        JSONObject content = new JSONObject(entry.getJSONObject("content").toString());
        if (entry.optBoolean("withAreaTranslations")) {
            java.io.File[] dataFiles = new java.io.File(System.getProperty("rsm.backend.dir", "stubs/localbackend"), "data")
                    .listFiles((dir, name) -> name.endsWith(".json") && !name.equals(AREA + ".json"));
            for (int f = 0; dataFiles != null && f < dataFiles.length; f++) {
                String area = dataFiles[f].getName().substring(0, dataFiles[f].getName().length() - ".json".length());
                JSONObject sections = backend.data(area).optJSONObject("translation");
                if (sections == null) {
                    continue;
                }
                for (Iterator<String> it = sections.keys(); it.hasNext(); ) {
                    String section = it.next();
                    // A list section (e.g. a spinner's {id, name} entries) is served whole.
                    if (sections.opt(section) instanceof JSONArray) {
                        if (!content.has(section)) {
                            content.put(section, sections.get(section));
                        }
                        continue;
                    }
                    JSONObject texts = sections.optJSONObject(section);
                    JSONObject target = content.optJSONObject(section);
                    if (texts == null || (target == null && content.has(section))) {
                        // a list section (reasons ...) or one this file already holds otherwise
                        if (!content.has(section)) {
                            content.put(section, sections.get(section));
                        }
                        continue;
                    }
                    if (target == null) {
                        target = new JSONObject();
                        content.put(section, target);
                    }
                    for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!target.has(key)) {
                            target.put(key, texts.get(key));
                        }
                    }
                }
            }
        }
        return LocalBackend.Response.ok(content);
    }

    private static LocalBackend.Response token(LocalBackend backend, LocalBackend.Request req) throws Exception {
        String grant = req.form().get("grant_type");
        JSONObject data = backend.data(AREA);
        if ("password".equals(grant)) {
            String username = req.form().get("username");
            JSONObject user = username == null ? null : user(backend, username);
            if (user != null && user.optBoolean("Blocked")) {
                return LocalBackend.Response.error(403, "The user is blocked.");
            }
            if (user == null || !user.getString("Password").equals(req.form().get("password"))) {
                return LocalBackend.Response.json(400, new JSONObject().put("error", "invalid_grant")
                        .put("message", "The user name or password is incorrect."));
            }
            return issue(data, username, true);
        }
        if ("refresh_token".equals(grant)) {
            String refresh = req.form().get("refresh_token");
            // OAuth sends the refresh token as the refresh_token form field, and that works here.
            // This stub also accepts it as a Bearer header when the field is absent, which an
            // OAuth token endpoint does not.
            String username = refresh == null ? bearerUser(backend, req, "refreshTokens")
                    : child(data, "refreshTokens").optString(refresh, null);
            if (username == null) {
                return LocalBackend.Response.json(400, new JSONObject().put("error", "invalid_grant")
                        .put("message", "The refresh token is not valid."));
            }
            return issue(data, username, true);
        }
        if ("client_credentials".equals(grant)) {
            // The client_credentials grant issues a token without checking any client id or
            // secret. OAuth requires the client to authenticate for this grant.
            return issue(data, "", false);
        }
        return LocalBackend.Response.json(400, new JSONObject().put("error", "unsupported_grant_type")
                .put("message", "The grant type is not supported."));
    }

    /** Issues an access token (and a refresh token) for the user and keeps them. */
    private static LocalBackend.Response issue(JSONObject data, String username, boolean withRefresh) throws Exception {
        JSONObject tokens = child(data, "tokens");
        String access = "at-" + (tokens.length() + 1) + "-" + Long.toHexString(System.nanoTime());
        tokens.put(access, username);
        // The reply promises a lifetime of 1800 seconds, but no handler ever checks a token's age.
        // A token issued here stays valid for as long as the backend runs, where an OAuth server
        // would reject it once it expires.
        JSONObject reply = new JSONObject().put("access_token", access).put("expires_in", 1800).put("token_type", "bearer");
        if (withRefresh) {
            JSONObject refreshTokens = child(data, "refreshTokens");
            String refresh = "rt-" + (refreshTokens.length() + 1) + "-" + Long.toHexString(System.nanoTime());
            refreshTokens.put(refresh, username);
            reply.put("refresh_token", refresh);
        }
        return LocalBackend.Response.ok(reply);
    }

    private static JSONObject child(JSONObject data, String name) throws Exception {
        JSONObject child = data.optJSONObject(name);
        if (child == null) {
            child = new JSONObject();
            data.put(name, child);
        }
        return child;
    }

    /** The user a Bearer token of the given kind was issued to, or null. */
    private static String bearerUser(LocalBackend backend, LocalBackend.Request req, String kind) {
        String bearer = req.header("Authorization");
        if (bearer == null || !bearer.startsWith("Bearer ")) {
            return null;
        }
        JSONObject tokens = backend.data(AREA).optJSONObject(kind);
        String username = tokens == null ? null : tokens.optString(bearer.substring("Bearer ".length()).trim(), null);
        return username == null || username.isEmpty() ? null : username;
    }

    private static JSONObject user(LocalBackend backend, String username) {
        JSONArray users = backend.data(AREA).optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user != null && username.equalsIgnoreCase(user.optString("Username"))) {
                return user;
            }
        }
        return null;
    }
}
