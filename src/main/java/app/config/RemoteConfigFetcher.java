/*
 * Downloads remote files and JSON and checks HTTPS calls against a fixed list of host names.
 * fetchAndSave builds its address from AppConfig.protocol and the cloud URL stored in
 * PreferenceStore, saves the body through AssetReader and returns the saved file name. fetchJson
 * parses the response body into a JSONObject. Both HTTPS paths install a host check that requires
 * isTrustedHost and the connection's own verifier to agree, and both turn any failure into
 * HttpStatusException with status 400.
 */
package app.config;

import android.content.Context;
import android.util.Log;

import app.config3.AppConfig;
import app.core.Logger2;
import app.core.StringUtils;


import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import app.storage.AssetReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

import errors.HttpStatusException;

public abstract class RemoteConfigFetcher {



   /**
    * An empty targetName is replaced by the last path segment of the URL; for a name ending in
    * /cms/app.json, the file is saved as app.json. A URL with no slash keeps the whole string,
    * because lastIndexOf returns -1. A protocol other than HTTPS makes the cast fail, which ends
    * in the same 400 exception.
    */
   public static String fetchAndSave(Context context, String name, String targetName) {
      try {
         String url = AppConfig.protocol + PreferenceStore.getInstance().getCloudUrl(context) + name;

         if(StringUtils.isEmpty(targetName))
            targetName = url.substring(url.lastIndexOf("/") + 1);
         URL furl = new URL(url);
         HttpsURLConnection conn = null;
         Log.e("CMS", url + "");
         conn = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(furl.openConnection());
         // The connection's own verifier matches the certificate to the host; the whitelist is
         // checked on top of it.
         final HostnameVerifier certificateVerifier = conn.getHostnameVerifier();
         conn.setHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session)
            {
               // Both checks must pass. isTrustedHost runs first, so a host that is not on the
               // list is rejected before the certificate check runs.
               return isTrustedHost(hostname) && certificateVerifier.verify(hostname, session);
            }
         });

         // Uses a 2000 ms read timeout here, against 20000 ms in fetchText; no connect timeout is
         // set.
         conn.setReadTimeout(2000);
         conn.setRequestMethod("GET");
         conn.setRequestProperty("Cache-Control", "no-cache");
         conn.setRequestProperty("Pragma", "no-cache");
         conn.setRequestProperty("Connection","close");
         conn.connect();

         InputStream inputStream = conn.getInputStream();

         String json = StringUtils.readStream(inputStream);

         AssetReader.writeFile(context, targetName, json);

         conn.disconnect();
      } catch (Exception e) {
         e.printStackTrace();
         Logger2.log("Caught Exception" + e.getMessage());
         // sneakyThrow lets the checked HttpStatusException leave a method that declares no throws
         // clause.
         throw sneakyThrow(new HttpStatusException(400));
      }
      
      return targetName;
   }
   
   
   /**
    * Works for both http and https URLs and adds no host check. Any IOException from opening or
    * reading the connection goes straight to the caller.
    */
   public static String fetchText(String url) throws IOException {
      HttpURLConnection conn = null;
      URL furl = new URL(url);
      conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(furl.openConnection());
      conn.setReadTimeout(20000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Cache-Control", "no-cache");
      conn.setRequestProperty("Pragma", "no-cache");
      conn.connect();
      InputStream inputStream = conn.getInputStream();
      String result = StringUtils.readStream(inputStream);
      conn.disconnect();
      return result;
   }

   public static JSONObject fetchJson(String url) throws HttpStatusException {
      JSONObject json = null;
      try {
         HttpsURLConnection conn = null;

         URL furl = new URL(url);
         conn = (HttpsURLConnection) URLConnectionInstrumentation.openConnection(furl.openConnection());
         final HostnameVerifier certificateVerifier = conn.getHostnameVerifier();
         conn.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
               return isTrustedHost(hostname) && certificateVerifier.verify(hostname, session);
            }
         });

         conn.setRequestMethod("GET");
         conn.setRequestProperty("Cache-Control", "no-cache");
         conn.setRequestProperty("Pragma", "no-cache");
         conn.setRequestProperty("Connection","close");
         conn.connect();

         InputStream inputStream = conn.getInputStream();

         if(inputStream!=null) {
            String result = StringUtils.readStream(inputStream);
            json = new JSONObject(result);
         }
         conn.disconnect();
         inputStream.close();
      } catch (Exception e) {
         e.printStackTrace();
         Logger2.log("Caught Exception" + e.getMessage());
         // Every failure, including malformed JSON, becomes status 400, so callers cannot tell a
         // network error from a parse error.
         throw new HttpStatusException(400);
      }
      return json;
   }

   public static boolean isTrustedHost(String hostname) {
      // Requires an exact, case-sensitive match with no subdomain matching, so a capitalised or
      // prefixed form of a listed name is rejected. A null hostname throws NullPointerException.
      return hostname.equals("prdstatic.example") ||
          hostname.equals("uatstatic.example") ||
          hostname.equals("combine.urbanairship.com") ||
          hostname.equals("remote-data.urbanairship.com") ||
          hostname.equals("device-api.urbanairship.com") ||
          hostname.equals("mobile-collector.newrelic.com") ||
          hostname.equals("account.example") ||
          hostname.equals("uat.account.example") ||
          hostname.equals("mobile-app.example") ||
          hostname.equals("net.openid.appauth") ||
           hostname.equals("sso-dev.example") ||
           hostname.equals("sso-uat.example") ||
           hostname.equals("sso.example") ||
           hostname.equals("api-test.example") ||
           hostname.equals("mobile-crash.newrelic.com") ||
           hostname.equals("ssl.google-analytics.com") ||
           hostname.equals("api.example") ||
           hostname.equals("device-api.hmsairship.com") ||
           hostname.equals("combine.hmsairship.com") ||
           hostname.equals("remote-data.hmsairship.com") ||
           hostname.equals("api-dev.example") ||
           hostname.equals("dev.account.example");
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original checked exception is thrown unchanged.
      // The RuntimeException return type exists only so that callers can write throw
      // sneakyThrow(...).
      throw (T) thrown;
   }
}
