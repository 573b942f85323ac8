/*
 * Stand-in for WeChat's OAuth web API (not the real service, no network). install() sets a URL
 * stream handler for https that answers the API host in-process: /sns/oauth2/access_token,
 * /sns/auth, /sns/oauth2/refresh_token and /sns/userinfo get JSON computed from the query (the
 * openid and tokens derive from the code the WeChat stand-in hands out; an unknown code or token
 * gets an errcode body), and the headimgurl it hands out answers a small PNG. Other hosts fail.
 * The example run and the tests call install(); the SDK's URLs stay as they are.
 */
package wechat.oauth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WeChatOAuthStandIn {

  public static final String HOST = "api.weixin.qq.com";
  private static final String AVATAR_PATH = "/stand-in/headimg/";
  private static final String AVATAR_PNG =
      "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mNgP5gARwzEcQDbsxKBOwUFqgAAAABJRU5ErkJggg==";

  /** Points https at this stand-in for the rest of the JVM; a second call does nothing. */
  public static synchronized void install() {
    try {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          if (!HOST.equals(url.getHost())) throw new IOException("no network here: " + url.getHost());
          return new Connection(url);
        }
      } : null);
    } catch (Error alreadySet) {
      // the factory can be set once per JVM
    }
  }

  private static Map<String, String> query(URL url) throws IOException {
    Map<String, String> map = new HashMap<>();
    if (url.getQuery() == null) return map;
    for (String pair : url.getQuery().split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return map;
  }

  private static JSONObject error(int code, String msg) throws JSONException {
    return new JSONObject().put("errcode", code).put("errmsg", msg);
  }

  private static JSONObject token(String openId) throws JSONException {
    return new JSONObject().put("access_token", "AT." + openId).put("expires_in", 7200)
        .put("refresh_token", "RT." + openId).put("openid", openId)
        .put("scope", "snsapi_userinfo").put("unionid", "U." + openId);
  }

  /** The openid behind a code the WeChat stand-in issued for this app ("appid:state"), or null. */
  private static String openIdOf(String appId, String code) {
    try {
      String decoded = new String(Base64.decode(code, Base64.URL_SAFE), StandardCharsets.UTF_8);
      if (appId == null || !decoded.startsWith(appId + ":")) return null;
      return "o" + Integer.toHexString(decoded.hashCode());
    } catch (RuntimeException e) {
      return null;
    }
  }

  static byte[] answer(URL url) throws IOException {
    Map<String, String> q = query(url);
    String path = url.getPath();
    if (path.startsWith(AVATAR_PATH)) return Base64.decode(AVATAR_PNG, Base64.DEFAULT);
    try {
      JSONObject body;
      String openId = q.get("openid");
      boolean tokenValid = openId != null && ("AT." + openId).equals(q.get("access_token"));
      switch (path) {
        case "/sns/oauth2/access_token": {
          String id = q.get("code") != null ? openIdOf(q.get("appid"), q.get("code")) : null;
          body = id != null ? token(id) : error(40029, "invalid code");
          break;
        }
        case "/sns/oauth2/refresh_token": {
          String rt = q.get("refresh_token");
          body = rt != null && rt.startsWith("RT.o") ? token(rt.substring(3)) : error(40030, "invalid refresh_token");
          break;
        }
        case "/sns/auth":
          body = tokenValid ? error(0, "ok") : error(40001, "invalid credential");
          break;
        case "/sns/userinfo":
          body = !tokenValid ? error(40001, "invalid credential") : new JSONObject().put("openid", openId)
              .put("nickname", "WxPlayer_" + openId.substring(1)).put("sex", 0)
              .put("headimgurl", "https://" + HOST + AVATAR_PATH + openId + ".png").put("unionid", "U." + openId);
          break;
        default:
          return null;
      }
      return body.toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static class Connection extends HttpsURLConnection {
    private byte[] body;

    Connection(URL url) {
      super(url);
    }

    @Override
    public void connect() throws IOException {
      if (!connected) {
        body = answer(url);
        connected = true;
      }
    }

    @Override
    public int getResponseCode() throws IOException {
      connect();
      return body != null ? HTTP_OK : HTTP_NOT_FOUND;
    }

    @Override
    public InputStream getInputStream() throws IOException {
      connect();
      if (body == null) throw new IOException("not found: " + url.getPath());
      return new ByteArrayInputStream(body);
    }

    @Override public void disconnect() { }
    @Override public boolean usingProxy() { return false; }
    @Override public String getCipherSuite() { return "TLS_STAND_IN"; }
    @Override public Certificate[] getLocalCertificates() { return null; }
    @Override public Certificate[] getServerCertificates() { return null; }
  }
}
