/*
 * Collects pending log records, packs them behind a device header into one encrypted body, and
 * posts it with a signature to an HTTPS endpoint. run calls checkAndUpload, which checks
 * connectivity, the in-process uploading flag and a cross-process lock before calling
 * uploadPendingLogs. uploadPendingLogs reads the stored logs, builds the body with buildPostData
 * and sends it with sendRequest, deleting the logs only when sendRequest returns true. sendRequest
 * also adjusts the shared AnalyticsContext.timeOffset from the server clock and stores any
 * brabetix or utdid values the server returns. The flag and the lock are both released in
 * checkAndUpload's finally block.
 */
package app.brabetix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.PreConditionChecker;

import app.analytics.AnalyticsContext;
import app.settings.SettingsCache;
import app.store.LogDbStore;
import app.store.UtdidRecord;
import app.util.ByteCodec;
import app.util.KeyComparator;
import app.util.PatternHolder;
import app.util2.FileUtils2;
import app.util2.HmacUtils;
import app.util2.LogUtils;
import app.util2.ProcessLock;
import app.util2.Rc4Cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrabetixUploader implements Runnable {

    /**
     * Set while an upload runs in this process so that other calls to checkAndUpload return at
     * once; volatile so a change made on one thread is seen by the others.
     */
    public static volatile boolean uploading;
    public final Context context;

    public BrabetixUploader(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the list is empty or no utdid is cached. Otherwise it returns a header
     * line plus one line per record, with the whole text passed through rc4Crypt and then
     * ByteCodec.encode.
     */
    public static String buildPostData(final List<UtdidRecord> records) {
        if (records.size() == 0) {
            return null;
        } else {
            String type = "brabetix";
            String utdid;
            String brabetix = null;

            // The cached id is read while holding the SettingsCache monitor. Without an id the
            // method returns null, which uploadPendingLogs treats as having nothing to send.
            SettingsCache settingsCache = SettingsCache.instance;
            synchronized (settingsCache) {
                utdid = settingsCache.cachedId;
            }

            if (TextUtils.isEmpty(utdid)) {
                return null;
            }

            AnalyticsContext analyticsContext = AnalyticsContext.instance;
            String result;
            Context context = analyticsContext.context;
            // With no Context the header is an empty string, so the joined text starts directly
            // with the newline before the first record.
            if (context == null) {
                result = "";
            } else {
                Object[] formatArgs = new Object[3];
                formatArgs[0] = type;
                // The timestamp is local time plus timeOffset, the same correction sendRequest
                // updates from the server's clock.
                formatArgs[1] = String.valueOf(System.currentTimeMillis() + analyticsContext.timeOffset);
                try {
                    // the brabetix is read from a file on external storage, if writing there is permitted
                    String brabetixPath = null;
                    boolean permitted;
                    try {
                        // A check that throws counts as not permitted, so brabetixPath stays null
                        // and brabetix is sent as null.
                        permitted = PreConditionChecker.checkSelfPermission(analyticsContext.context, "android.permission.WRITE_EXTERNAL_STORAGE");
                    } catch (Throwable e) {
                        permitted = false;
                    }
                    if (permitted) {
                        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        String separator = File.separator;
                        String dirPath = absolutePath + separator + BrabetixStore.folderName;
                        if (!TextUtils.isEmpty(dirPath)) {
                            File dir = new File(dirPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                        }
                        brabetixPath = dirPath + separator + "cec06585501c9775";
                    }
                    if (!TextUtils.isEmpty(brabetixPath)) {
                        brabetix = FileUtils2.readFile(brabetixPath);
                        // Only values of length 32 or 36 are kept. A 20-character file content,
                        // for example, is replaced by null. An empty read is passed on unchanged.
                        if (!TextUtils.isEmpty(brabetix) && brabetix.length() != 32 && brabetix.length() != 36) {
                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("len", "" + brabetix.length());
                            properties.put("type", "read");
                            brabetix = null;
                        }
                    } else {
                        brabetix = null;
                    }
                } catch (Exception e) {
                    brabetix = null;
                }
                String appkey = AnalyticsContext.instance.appKey;
                String processName = context.getPackageName();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("brabetix", brabetix);
                map.put("utdid", utdid);
                map.put("appkey", appkey);
                map.put("appName", processName);
                TreeMap buildKeyValues = null;
                // The TreeMap orders the four keys by KeyComparator, so the data object's key
                // order is set by that comparator and not by HashMap iteration.
                if (!map.isEmpty()) {
                    TreeMap treeMap = new TreeMap(new KeyComparator());
                    treeMap.putAll(map);
                    buildKeyValues = treeMap;
                }
                formatArgs[2] = new JSONObject(buildKeyValues).toString();
                // The timestamp is inserted without quotes, so it appears as a JSON number, while
                // type is a quoted string and data is the nested object built above.
                result = String.format("{\"type\":\"%s\",\"timestamp\":%s,\"data\":%s}", formatArgs);
                if (!(result == null || "".equals(result))) {
                    // Removes every match of PatternHolder.INVALID_CHAR_PATTERN from the finished
                    // header line.
                    result = PatternHolder.INVALID_CHAR_PATTERN.matcher(result).replaceAll("");
                }
            }


            StringBuilder postData = new StringBuilder();
            postData.append(result);
            // Each record goes after a newline, so two records give header, newline, record one,
            // newline, record two.
            for (int i = 0; i < records.size(); i++) {

                String data = records.get(i).content;

                String temp = "";
                if (TextUtils.isEmpty(data)) {
                    data = temp;
                } else {
                    try {
                        // Stored content is decoded with ByteCodec (flag 2) and run through
                        // rc4Crypt, which reverses an RC4 encryption made with the same key. A
                        // record that fails here becomes an empty line, so the line count still
                        // matches the record count.
                        data = new String(Rc4Cipher.rc4Crypt(ByteCodec.decode(data.getBytes("UTF-8"), 2)));
                    } catch (Exception e) {
                        LogUtils.logError(e);
                        data = temp;
                    }
                }


                postData.append("\n");
                postData.append(data);
            }

            String data = postData.toString();
            String temp = "";
            if (TextUtils.isEmpty(data)) {
                data = temp;
            } else {
                try {
                    // The joined text is encrypted and encoded as a whole. On failure the error is
                    // logged and an empty string is returned, which uploadPendingLogs treats as
                    // nothing to send.
                    data = new String(ByteCodec.encode(Rc4Cipher.rc4Crypt(data.getBytes())), "UTF-8");
                } catch (Exception e) {
                    LogUtils.logError(e);
                    data = temp;
                }
            }

            return data;
        }

    }

    /**
     * Any Throwable is caught and logged, so a failure ends only this attempt instead of
     * propagating to the thread running this task.
     */
    @Override
    public final void run() {
        try {
            checkAndUpload();
        } catch (Throwable e) {
            LogUtils.logError(e);
        }
    }

    /**
     * Returns early when the active network is not connected, when an upload is already running in
     * this process, or when another process holds the lock.
     */
    public final void checkAndUpload() {
        LogUtils.logEntry();
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
                // Connectivity is checked only when ACCESS_NETWORK_STATE is granted, since 0 is
                // PackageManager.PERMISSION_GRANTED. Without the permission, or if the check
                // throws, the upload goes ahead without knowing the network state.
                if (cm != null && context.getPackageManager().checkPermission("android.permission.ACCESS_NETWORK_STATE", context.getPackageName()) == 0) {
                    NetworkInfo nw = cm.getActiveNetworkInfo();
                    if (nw == null || !nw.isConnected()) {
                        return;
                    }
                }
            } catch (Exception ex) {
                LogUtils.logError(ex);
            }
        }

        // The flag is tested and then set; a caller that sees it already set leaves before the try
        // block, so it never clears a flag owned by another call.
        if (!uploading) {
            uploading = true;
        } else {
            return;
        }

        try {
            // When the lock is not obtained the method returns, but the finally block still clears
            // the flag and calls releaseTryLock.
            if (!ProcessLock.tryAcquireLock()) {
                LogUtils.logDebug("", "Other Process is Uploading");
                return;
            }

            // False means a send was attempted, whether it succeeded or failed. The one-second
            // sleep then spaces this run from the next one. True means there was nothing to send.
            if (!uploadPendingLogs()) {
                Thread.sleep(1000);
                return;
            }
        } catch (Throwable t) {
            // Any Throwable, including an interrupt during the sleep, ends the attempt without
            // logging.
            return;
        } finally {
            uploading = false;
            ProcessLock.releaseTryLock();
        }
    }

    /**
     * Returns true when there were no logs or the body came out empty, and false after any send
     * attempt.
     */
    public static boolean uploadPendingLogs() {
        LogUtils.logEntry();
        List logs = null;
        // The logs are read while holding the LogDbStore instance monitor.
        synchronized (LogDbStore.getInstance()) {
            logs = AnalyticsContext.instance.logStore.getLogs();
        }
        if (logs == null || logs.size() == 0) {
            LogUtils.logDebug("log is empty");
            return true;
        }

        String post = buildPostData(logs);
        if (TextUtils.isEmpty(post)) {
            LogUtils.logDebug("postData is empty");
            return true;
        }

        // Logs are deleted only after sendRequest returns true. Otherwise they stay in the store
        // and are read and sent again on a later call.
        if (sendRequest(post)) {
            LogDbStore.getInstance().delete(logs);
            String info = "upload success";

            LogUtils.logDebug("", info);
            // Success and failure both return false, so checkAndUpload pauses one second in either
            // case.
            return false;
        }
        LogUtils.logDebug("", "upload fail");
        return false;
    }

    /**
     * Returns true only when the response body's signature matches and its code is non-negative
     * and not 10012. Every break send jumps to the result handling with no body set, and that path
     * returns false.
     */
    public static boolean sendRequest(String data) {
        ResponseData response = new ResponseData();
        String url = "https://brabetix-api.example/v2.0/a/brabetix/req/";
        boolean shouldRecycle = false;
        send:
        if (!TextUtils.isEmpty(url)) {//send start

            URL serverUrl = null;
            HttpURLConnection httpConnection;

            DataOutputStream out = null;
            try {

                serverUrl = new URL(url);

                if (TextUtils.isEmpty(serverUrl.getHost())) {
                    shouldRecycle = false;
                    break send;
                }
                httpConnection = (HttpURLConnection)serverUrl.openConnection();
                if (httpConnection instanceof HttpsURLConnection) {
                    // The socket factory and hostname verifier are built once, from the host of
                    // the first URL seen, stored in SslConfig, and reused for all later
                    // connections.
                    if (SslConfig.socketFactory == null) {
                        SslConfig.socketFactory = new TlsSocketFactory(serverUrl.getHost());
                    }

                    if (SslConfig.hostnameVerifier == null) {
                        SslConfig.hostnameVerifier = new HostnameVerifierImpl(serverUrl.getHost());
                    }

                    ((HttpsURLConnection)httpConnection).setSSLSocketFactory(SslConfig.socketFactory);
                    ((HttpsURLConnection)httpConnection).setHostnameVerifier(SslConfig.hostnameVerifier);
                }

                if (httpConnection == null) {
                    shouldRecycle = false;
                    break send;
                }
            } catch (MalformedURLException e) {
                LogUtils.logError(e);
                shouldRecycle = false;
                break send;
            } catch (IOException e) {
                LogUtils.logError(e);
                shouldRecycle = false;
                break send;
            } catch (Throwable e) {
                LogUtils.logError(e);
                shouldRecycle = false;
                break send;
            }

            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            try {
                httpConnection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                LogUtils.logError(e);
                shouldRecycle = false;
                break send;
            }

            httpConnection.setUseCaches(false);
            // Connecting and reading each time out after 10000 ms, that is 10 seconds.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(10000);
            httpConnection.setInstanceFollowRedirects(true);
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.setRequestProperty("Charset", "UTF-8");
            // pureData collects appkey, package name, SDK tag, timestamp and body in that order
            // for signing. A value left out of the headers is also left out of the signed string.
            StringBuilder pureData = new StringBuilder();
            AnalyticsContext pc = AnalyticsContext.instance;
            String appkey = pc.appKey;
            if (!TextUtils.isEmpty(appkey)) {
                httpConnection.setRequestProperty("x-brabetix-appkey", appkey);
                pureData.append(appkey);
            }

            Context context = pc.context;
            String packageName = context.getPackageName();

            if (!TextUtils.isEmpty(packageName)) {


                try {
                    // The header carries the URL-encoded package name, while the raw name goes
                    // into the signed string. If encoding throws, neither is added.
                    httpConnection.setRequestProperty("x-brabetix-appname", URLEncoder.encode(packageName, "UTF-8"));
                    pureData.append(packageName);
                } catch (Exception ex) {
                }
            }


            httpConnection.setRequestProperty("x-brabetix-sdk", "2.2.3");
            pureData.append("2.2.3");

            AnalyticsContext rc = AnalyticsContext.instance;
            String timestamp = String.valueOf(System.currentTimeMillis() + rc.timeOffset);
            httpConnection.setRequestProperty("x-brabetix-timestamp", timestamp);
            LogUtils.logDebug("", "timestamp:" + timestamp);

            // The signature is the ByteCodec string form of the HMAC-MD5 hex of the collected
            // string; the key is held inside HmacUtils.
            String sendDigest = ByteCodec.encodeToString(HmacUtils.hmacMd5Hex(pureData.append(timestamp).append(data).toString()).getBytes());
            httpConnection.setRequestProperty("signature", sendDigest);
            //timing send start
            long startTime = System.currentTimeMillis();
            try {
                httpConnection.connect();
                // The body is written only when non-empty. writeBytes keeps only the low eight
                // bits of each char.
                if (data != null && data.length() > 0) {
                    out = new DataOutputStream(httpConnection.getOutputStream());
                    out.writeBytes(data);
                    out.flush();
                }
            } catch (Throwable localIOException) {
                // If connecting or writing fails, the label break skips reading the response, so
                // the method ends up returning false.
                LogUtils.logDebug("", localIOException);
                long failTime = System.currentTimeMillis();
                break send;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogUtils.logDebug("", e);
                    }
                }
            }

            try {
                // getResponseCode makes the connection read the response before the signature
                // header is fetched. If this fails, it is logged and reading continues.
                httpConnection.getResponseCode();
                response.signature = httpConnection.getHeaderField("signature");
            } catch (Exception missError) {
                //miss responseCode do not handle here
                LogUtils.logDebug("", missError);
            }

            try {
                response.timestamp = Long.parseLong(httpConnection.getHeaderField("x-brabetix-timestamp"));
                LogUtils.logDebug("", "repsonse.timestamp:" + response.timestamp);
                AnalyticsContext analyticsContext = AnalyticsContext.instance;
                long localTime = System.currentTimeMillis();
                long currentTime = localTime + analyticsContext.timeOffset;
                // The offset changes only when the server time differs from corrected local time
                // by more than 1800000 ms (30 minutes). Example: offset 0, local 1000000000,
                // server 1002000000; the 2000000 ms gap exceeds the limit, so the offset becomes
                // about 2000000. A missing or non-numeric header throws and is ignored.
                if (response.timestamp > 0L && (response.timestamp > currentTime + 1800000L || response.timestamp < currentTime - 1800000L)) {
                    long serverTime = response.timestamp;
                    long systemTime = System.currentTimeMillis();
                    analyticsContext.timeOffset = serverTime - systemTime;
                }

            } catch (Exception e) {
                //parse err
            }

            long endTime2 = System.currentTimeMillis();

            DataInputStream in = null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The body is read in 2048-byte chunks. If the input stream throws an IOException, as
            // HttpURLConnection does for error statuses, the error stream is read into the same
            // buffer. If that also fails, including when no error stream exists, the label break
            // skips using the body.
            try {
                try {
                    in = new DataInputStream(httpConnection.getInputStream());
                    byte[] buffer = new byte[2048];
                    int length = -1;
                    do {
                        length = in.read(buffer, 0, buffer.length);
                        if (length != -1) {
                            os.write(buffer, 0, length);
                        }
                    } while (length != -1);
                } catch (IOException e) {
                    LogUtils.logDebug("", e);
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception exception) {
                            LogUtils.logDebug("", exception);
                        }
                    }
                    try {
                        in = new DataInputStream(httpConnection.getErrorStream());
                        byte[] buffer = new byte[2048];
                        int length = -1;
                        do {
                            length = in.read(buffer, 0, buffer.length);
                            if (length != -1) {
                                os.write(buffer, 0, length);
                            }
                        } while (length != -1);
                    } catch (Exception ex) {
                        // a body that could not be read completely is not used
                        LogUtils.logDebug("", ex);
                        break send;
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception exception) {
                        LogUtils.logDebug("", exception);
                    }
                }
            }

            // An empty body leaves response.data unset.
            if (os.size() > 0) {
                response.data = os.toByteArray();
            }
        }//send end

        //deal with result
        String jsonResponse = "";
        ApiResult result = new ApiResult();
        byte[] responseData = response.data;
        try {
            // When response.data was never set this constructor throws, jsonResponse stays empty,
            // and the next check returns false.
            jsonResponse = new String(responseData, "UTF-8");
        } catch (Exception e) {
            LogUtils.logDebug("", e);
        }

        String responseSignature = response.signature;
        try {
            // A response without a body or without a signature header is rejected before any
            // parsing.
            if (TextUtils.isEmpty(jsonResponse) || TextUtils.isEmpty(responseSignature)) {
                shouldRecycle = false;
                return shouldRecycle;
            }
            // The digest is computed the same way as the request signature but over the body
            // alone. A mismatch returns false without parsing the JSON.
            String digest = ByteCodec.encodeToString(HmacUtils.hmacMd5Hex(jsonResponse).getBytes());

            if (!responseSignature.equals(digest)) {
                String errInfo = "signature is error";

                LogUtils.logDebug("", errInfo);
                shouldRecycle = false;
                return shouldRecycle;
            } else {
                String errInfo = "signature is ok";

                LogUtils.logDebug("", errInfo);
            }
        } catch (Exception e) {
            LogUtils.logDebug("", e);
            shouldRecycle = false;
            return shouldRecycle;
        }



        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);
            // result.code is set only when the response has a code field; otherwise it keeps the
            // value ApiResult starts with.
            if (jsonObject.has("code"))
                result.code = jsonObject.getInt("code");
            if (jsonObject.has("message"))
                jsonObject.getString("message");
            if (jsonObject.has("data")) {
                JSONObject dataObject = jsonObject.getJSONObject("data");
                if (dataObject != null) {
                    if (dataObject.has("brabetix")) {

                        String brabetixStr = dataObject.getString("brabetix");
                        if (!TextUtils.isEmpty(brabetixStr)) {
                            // A non-empty brabetix from the server is handed to
                            // BrabetixStore.saveBrabetix.
                            BrabetixStore.saveBrabetix(brabetixStr);
                        }
                    }

                    if (dataObject.has("utdid")) {

                        String utdidStr = dataObject.getString("utdid");

                        if (!TextUtils.isEmpty(utdidStr)) {
                            AnalyticsContext analyticsContext = AnalyticsContext.instance;
                            // A non-empty utdid is saved in three places: through
                            // BrabetixStore.saveUtdid, to a file on external storage when writing
                            // there is permitted, and to a file under BrabetixStore.getFilesPath.
                            // Each write ignores its own failure.
                            BrabetixStore.saveUtdid(analyticsContext.context, utdidStr);

                            // the utdid is also written to external storage, if writing there is permitted
                            try {
                                Context context = analyticsContext.context;
                                String utdidPath = null;
                                boolean permitted;
                                try {
                                    permitted = PreConditionChecker.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
                                } catch (Throwable e) {
                                    permitted = false;
                                }
                                if (permitted) {
                                    String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                    String separator = File.separator;
                                    String dirPath = absolutePath + separator + BrabetixStore.folderName;
                                    if (!TextUtils.isEmpty(dirPath)) {
                                        File dir = new File(dirPath);
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                    }
                                    utdidPath = dirPath + separator + "7934039a7252be16";
                                }
                                if (!TextUtils.isEmpty(utdidPath)) {
                                    FileUtils2.writeFile(utdidPath, utdidStr);
                                }
                            } catch (Exception e) {
                                // best effort
                            }

                            try {
                                LogUtils.logEntry();
                                FileUtils2.writeFile(BrabetixStore.getFilesPath(AnalyticsContext.instance.context) + File.separator + "4635b664f789000d", utdidStr);
                            } catch (Throwable e) {
                                // best effort
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged. A code read before the error still decides the return
            // value.
            LogUtils.logDebug("", e.toString());
        }

        // Example: code 0 returns true, while code -1 or code 10012 returns false.
        if (result.code < 0 || result.code == 10012) {
            shouldRecycle = false;
        } else {
            shouldRecycle = true;
        }


        return shouldRecycle;
    }

}
