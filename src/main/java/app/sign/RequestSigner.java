/*
 * Builds the headers and URL for a signed request. buildHeaders gathers identity values from the
 * HeaderProvider, a token from the ResolverConfig and an MD5 of the body. It signs them with
 * HMAC-SHA256 keyed by that token and returns them with the request's own parameters. Either
 * collaborator may be null, in which case the values it would supply stay null.
 */
package app.sign;

import android.text.TextUtils;
import android.util.Base64;

import com.selrovel.protocol.core.Request;

import app.attributes.AttributeKeys;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.headers.HeaderBuilder;
import app.lwp.support.HeaderProvider;
import connection.ResolverConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class RequestSigner {
    public final HeaderProvider headerSource;
    public final ResolverConfig tokenStore;

    public RequestSigner(HeaderProvider headerSource, ResolverConfig tokenStore) {
        this.headerSource = headerSource;
        this.tokenStore = tokenStore;
    }

    public HashMap<String, String> buildHeaders(Request request) {
        if (request == null) {
            return null;
        }
        // zip is forwarded only when the request's "zip" attribute is the string "true" and the
        // encode attribute is set.
        boolean zippedAndEncoded = "true".equals(request.getHeader("zip")) && request.getBoolean(AttributeKeys.encode);
        byte[] bodyBytes = request.body;
        int bodyLength = bodyBytes != null ? bodyBytes.length : 0;
        String mid = DeviceInfo.randomId();
        String uid = DeviceInfo.getLastUid();
        // Keeps only the part before the first '@', so "123@host" becomes "123"; a uid without '@'
        // is used whole.
        int atIndex = uid.indexOf("@");
        if (atIndex >= 0) {
            uid = uid.substring(0, atIndex);
        }
        String random = null;
        String did = null;
        String userAgent = null;
        String appKey = null;
        if (headerSource != null) {
            // The provider is cast to HeaderBuilder. The did header ends up in did and the token
            // header in random.
            Map<String, String> headers = ((HeaderBuilder) headerSource).getHeaders();
            appKey = headers.get("app-key");
            did = headers.get("did");
            userAgent = headers.get("ua");
            random = headers.get("token");
        }
        String token = null;
        if (this.tokenStore != null) {
            // When the provider gave no token, onResume is called on the store before its token is
            // read.
            if (TextUtils.isEmpty(random)) {
                this.tokenStore.onResume();
                random = null;
            }
            token = this.tokenStore.getToken();
        }
        String bodyMd5;
        // Bodies of up to 1048576 bytes are hashed whole. For a 3,000,000-byte body, the sampled
        // buffer holds bytes 0 to 524287 followed by bytes 2475712 to 2999999. Base64 flag 2 is
        // NO_WRAP, so the digest text has no line breaks.
        if (bodyBytes == null) {
            bodyMd5 = null;
        } else if (bodyBytes.length > 1048576) {
            // large bodies are hashed over their first and last 512 KB only
            byte[] sampled = new byte[1048576];
            System.arraycopy(bodyBytes, 0, sampled, 0, 524288);
            System.arraycopy(bodyBytes, bodyBytes.length - 524288, sampled, 524288, 524288);
            byte[] digest = null;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(sampled);
                digest = md5.digest();
            } catch (NoSuchAlgorithmException unused) {
            }
            bodyMd5 = Base64.encodeToString(digest, 2);
        } else {
            byte[] digest = null;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(bodyBytes);
                digest = md5.digest();
            } catch (NoSuchAlgorithmException unused) {
            }
            bodyMd5 = Base64.encodeToString(digest, 2);
        }

        // A missing body leaves the md5 field empty in the signed text.
        if (TextUtils.isEmpty(bodyMd5)) {
            bodyMd5 = "";
        }
        // The signed text is nine values joined by '&' in a fixed order: the expiry is always 60
        // and the body length comes last. Changing the order or any value changes the signature.
        String signedText = StringUtils2.concatenate(new Object[]{appKey, "&", mid, "&", uid, "&", 60L, "&", random, "&", token, "&", did, "&", bodyMd5, "&", bodyLength});
        String sig = null;
        // No signature is made without a token. sig is then null, as it also is when HMAC setup or
        // signing throws.
        if (!TextUtils.isEmpty(signedText) && !TextUtils.isEmpty(token)) {
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(token.getBytes(), "HmacSHA256"));
                sig = Base64.encodeToString(mac.doFinal(signedText.getBytes()), 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fixed headers go in first, so the request parameters added below cannot overwrite
        // them. Only the first value of each parameter is kept, and empty keys or empty value
        // lists are skipped.
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("mid", mid);
        map.put("expired", String.valueOf(60L));
        map.put("dt", request.getHeader("dt"));
        map.put("did", did);
        map.put("appkey", appKey);
        map.put("sig", sig);
        map.put("User-Agent", userAgent);
        if (zippedAndEncoded) {
            map.put("zip", "true");
        }
        Map<String, List<String>> params = request.getHeaderMap();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String key = entry.getKey();
                if (!TextUtils.isEmpty(key) && !map.containsKey(key)) {
                    List<String> value = entry.getValue();
                    if (value != null && !value.isEmpty()) {
                        map.put(key, value.get(0));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns null for a null request; otherwise it appends the request's c value, cast to String,
     * to a fixed endpoint prefix.
     */
    public String buildUrl(Request request) {
        if (request == null) {
            return null;
        }
        if (tokenStore != null) {
            tokenStore.getClass();
        }
        return StringUtils2.concatenate(new Object[]{"https://draft29.quic-proxy.example/http2lwp/v1", request.payload});
    }
}
