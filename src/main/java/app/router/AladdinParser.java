/*
 * Fetches a domain routing list over HTTP GET and turns a signed JSON body into a DomainList.
 * fetchDomains sets up the connection and maps the status code to an exception. It derives an
 * absolute expiry from the Max-Age header and the server clock, and joins the body's trimmed,
 * non-blank lines into one string. parseDomains then checks that string against the X-Signature
 * header and, only if the check passes, builds one DomainInfo per named entry. LwpResponseHandler
 * also calls parseDomains with a body and signature that arrived over LWP, so it takes the expiry
 * and signature as arguments instead of reading headers.
 */
package app.router;

import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Base64;

import com.selrovel.protocol.schedule.exception.RetryException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Hex;
import app.deviceinfo.Ed25519Verifier;
import app.deviceinfo.StringUtils2;
import app.headers.ServerTime;
import app.logging.LwpLog;
import connection.ResolverConfig;

public final class AladdinParser {
  /**
   * Throws RetryException on HTTP 429 and IllegalStateException on any other non-200 status. It
   * returns null when the body is blank, the signature check fails or no entry parses.
   */
  public static DomainList fetchDomains(URI uri, ResolverConfig config) throws Throwable {
    HttpURLConnection urlConnection = null;
    try {
      // Tags sockets opened on this thread so Android's traffic statistics attribute their bytes
      // to this tag value.
      TrafficStats.setThreadStatsTag(40961);
      urlConnection = (HttpURLConnection) uri.toURL().openConnection();
      // Connect and read each time out after 4 seconds, so a stalled server ends the call with a
      // SocketTimeoutException instead of blocking the thread.
      urlConnection.setConnectTimeout(4000);
      urlConnection.setReadTimeout(4000);
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);
      urlConnection.setUseCaches(false);
      // Redirects are not followed, so a 3xx response reaches the status check below and is
      // rejected as a non-200 code.
      urlConnection.setInstanceFollowRedirects(false);
      try {
        urlConnection.connect();
      } catch (SocketTimeoutException exception) {
        throw exception;
      } finally {
        System.currentTimeMillis();
      }
      int statusCode = urlConnection.getResponseCode();
      if (statusCode != 200) {
        // 429 gets its own RetryException type, distinct from the IllegalStateException thrown for
        // every other non-200 code.
        if (statusCode == 429) {
          throw new RetryException();
        }
        throw new IllegalStateException("Status code is " + statusCode);
      }
      String maxAge = urlConnection.getHeaderField("Max-Age");
      // Max-Age is in seconds with a floor of 3600. A missing, empty or non-numeric header, or any
      // value below 3600, leaves the default, so "7200" gives 7200 while "600" or "abc" give 3600.
      int maxAgeSeconds = 3600;
      if (maxAge != null) {
        int parsedMaxAge = 0;
        if (!TextUtils.isEmpty(maxAge)) {
          try {
            parsedMaxAge = Integer.parseInt(maxAge);
          } catch (NumberFormatException numberFormatException) {
            parsedMaxAge = 0;
          }
        }
        if (parsedMaxAge >= 3600) {
          maxAgeSeconds = parsedMaxAge;
        }
      }
      long currentServerTime = ServerTime.now();
      // The expiry is an absolute time on the server clock: with Max-Age 7200 it is now +
      // 7,200,000 ms. It is taken before the body is read, so download time comes out of the
      // effective lifetime.
      long expireMs = maxAgeSeconds * 1000L + currentServerTime;
      // The signature is read from the header before the body is consumed; parseDomains treats a
      // missing header as a failed check.
      String sign = urlConnection.getHeaderField("X-Signature");
      InputStream input = urlConnection.getInputStream();
      try {
        String readLine;
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
          readLine = reader.readLine();
          if (readLine == null) {
            break;
          }
          // Lines are trimmed, blank ones dropped and the rest concatenated with no separator, so
          // the signature must match this joined text, not the raw response bytes.
          readLine = readLine.trim();
          if (StringUtils2.isEmpty(readLine)) {
            continue;
          }
          stringBuilder.append(readLine);
        }
        String body;
        // An all-blank body becomes null, which parseDomains answers with null.
        if (stringBuilder.length() > 0) {
          body = stringBuilder.toString();
        } else {
          body = null;
        }
        return parseDomains(expireMs, body, sign);

      } finally {
        input.close();
      }
    } catch (Throwable e) {
      throw e;
    }
    finally {
      // Disconnect runs on every exit path, including exceptions from connect, the status check or
      // parsing.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Returns null for an empty body, a missing or failing signature, a JSON error anywhere in the
   * document, or a list with no named entries. Otherwise every DomainInfo carries the same
   * expireTime.
   */
  public static DomainList parseDomains(long expireTime, String body, String signature) {
    if (TextUtils.isEmpty(body)) {
      return null;
    }
    boolean verifySignature = false;
    try {
      // The body is verified as UTF-8 bytes against the Base64-decoded signature and the fixed hex
      // constant. An exception from decoding or verification is logged and counts as failure.
      if (!TextUtils.isEmpty(signature) && Ed25519Verifier.verifySignature(body.getBytes("utf-8"), Base64.decode(signature, 0), Hex.decodeHex("3df4dc8ca3c41177f35bd7272adead02970cad4ae979bca38f6e81b20137729b".toCharArray()))) {
        verifySignature = true;
      }
    } catch (Exception exception) {
      LwpLog.logErrorWithThrowable("[Aladdin] sign verify err", exception);
    }
    if (!verifySignature) {
      LwpLog.logError("[Aladdin] sign verify failed");
      return null;
    }
    try {
      ArrayList<DomainList.DomainInfo> domainInfoList = new ArrayList<DomainList.DomainInfo>();
      JSONObject jsonObject = new JSONObject(body);
      // A missing or null domainList yields an empty result and so a null return, not an
      // exception.
      if (!jsonObject.isNull("domainList")) {
        JSONArray jsonArray = jsonObject.getJSONArray("domainList");
        for (int i = 0; i < jsonArray.length(); ++i) {
          JSONObject tmpJSON = jsonArray.getJSONObject(i);
          // Entries without a name are skipped; only named entries are added.
          if (!tmpJSON.isNull("name")) {
            DomainList.DomainInfo domainInfo = new DomainList.DomainInfo();
            domainInfo.name = tmpJSON.getString("name");
            // Each of the four address lists is set only when its key is present and non-null;
            // otherwise the field stays null. Empty strings inside a list are dropped, so a set
            // list may still be empty.
            if (!tmpJSON.isNull("ipList")) {
              JSONArray tmpJSONArray = tmpJSON.getJSONArray("ipList");
              ArrayList<String> tmpList = new ArrayList<String>();
              for (int j = 0; j < tmpJSONArray.length(); ++j) {
                String value = tmpJSONArray.getString(j);
                if (StringUtils2.isNotEmpty(value)) {
                  tmpList.add(value);
                }
              }
              domainInfo.ipList =  tmpList;
            }
            if (!tmpJSON.isNull("shortList")) {
              JSONArray tmpJSONArray = tmpJSON.getJSONArray("shortList");
              ArrayList<String> tmpList = new ArrayList<String>();
              for (int j = 0; j < tmpJSONArray.length(); ++j) {
                String value = tmpJSONArray.getString(j);
                if (StringUtils2.isNotEmpty(value)) {
                  tmpList.add(value);
                }
              }
              domainInfo.shortList = tmpList;
            }
            if (!tmpJSON.isNull("shortIpv6List")) {
              JSONArray tmpJSONArray = tmpJSON.getJSONArray("shortIpv6List");
              ArrayList<String> shortIpv6List = new ArrayList<String>();
              for (int j = 0; j < tmpJSONArray.length(); ++j) {
                String value = tmpJSONArray.getString(j);
                if (StringUtils2.isNotEmpty(value)) {
                  shortIpv6List.add(value);
                }
              }
              domainInfo.shortIpv6List = shortIpv6List;
            }
            if (!tmpJSON.isNull("ipv6List")) {
              JSONArray tmpJSONArray = tmpJSON.getJSONArray("ipv6List");
              ArrayList<String> ipv6List = new ArrayList<String>();
              for (int j = 0; j < tmpJSONArray.length(); ++j) {
                String value = tmpJSONArray.getString(j);
                if (StringUtils2.isNotEmpty(value)) {
                  ipv6List.add(value);
                }
              }
              domainInfo.ipv6List = ipv6List;
            }
            domainInfo.expireTime = expireTime;
            if (!tmpJSON.isNull("suits")) {
              // Any exception from ServerListParser aborts the whole parse, not just this entry.
              domainInfo.suits = ServerListParser.parseServers(tmpJSON.getJSONArray("suits"));
            }
            domainInfoList.add(domainInfo);
          }
        }
      }
      if (!domainInfoList.isEmpty()) {
        DomainList domainList = new DomainList();
        domainList.domains = domainInfoList;
        return domainList;
      }
    } catch (Throwable throwable) {
      // One malformed entry discards the entire list, and the full body is written to the log.
      LwpLog.logErrorWithThrowable("[Aladdin] parse domain json error: " + body, throwable);
      return null;
    }
    return null;
  }
}
