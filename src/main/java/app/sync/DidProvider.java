/*
 * Resolves a device identifier once per process and keeps it in a static cache. getDid tries these
 * sources in order: the encoded preference value, an AES-encrypted preference copy (only when a
 * cloud switch allows it), and a file under the app's data directory. Only when all of them come
 * back empty does it build a new identifier with createFallbackDid and persist it through saveDid.
 * saveDid writes the encoded form to preferences and to DeviceIdWriter, and writes an encrypted
 * copy through saveAesDid when the switch is on. buildDidBytes produces the 18-byte payload that
 * the fallback Base64-encodes.
 */
package app.sync;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.doraemon.utils.StringUtils;

import app.config.CloudConfigCache;
import app.config.ConfigStore;
import app.logging.LwpLog;
import app.report.ReadReporter;
import app.report.TraceHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 设备ID提供者
 */
public final class DidProvider {

    /**
     * Set by a successful lookup or by saveDid; once non-empty, getDid returns it without reading
     * storage again, so later changes to the stores go unseen in this process.
     */
    public static String cachedDid;
    /**
     * Set the first time a stored preference value fails the character check, so a bad value is
     * regenerated at most once per process; after that, a bad value is cached and returned as is.
     */
    public static boolean didRetried = false;

    /**
     * 获取设备ID
     */
    public static synchronized String getDid(Context context) {
        // The method is synchronized on the class, so concurrent first callers run one at a time
        // and later ones return the value the first one cached.
        if (!TextUtils.isEmpty(cachedDid)) {
            return cachedDid;
        }

        // spflag only records, for the log line, whether the value came from the second preference
        // lookup.
        int spflag = 0;
        String did = AuthPrefs.getInstance().getSpValue("DD_CS_ANDROID_FF");
        if(TextUtils.isEmpty(did)){
        	 did = AuthPrefs.getInstance().getPreference("DD_CS_ANDROID_FF");
        	 spflag = 1;
        }
        
        LwpLog.logInfo(StringUtils.getAppendString("Read did from sp ", did, " local ", spflag == 1 ? "1":"0"));

        // A missing value and one that DataCrypto.staticDecrypt empties are reported under different step
        // keys; both leave did empty, so the next source is tried.
        if (TextUtils.isEmpty(did)) {
            ReadReporter.report("step_sp_s");
        } else {
            did = DataCrypto.staticDecrypt(did);
            if (TextUtils.isEmpty(did)) {
                ReadReporter.report("step_dec_sp_s");
            }
        }

        // 获取AES缓存
        if (TextUtils.isEmpty(did)) {
            // Turns an empty string into null before the AES source is tried.
            did = null;
            boolean aesEnabled;
            ConcurrentHashMap<String, Boolean> switches = CloudConfigCache.switchCache;
            try {
                // The switch is read from ConfigStore once and kept in the shared CloudConfigCache
                // field, which saveAesDid also fills; any exception here disables the AES path,
                // matching the default of false.
                if (CloudConfigCache.didAesCacheEnable == null) {
                    CloudConfigCache.didAesCacheEnable = ConfigStore.getInstance().getBoolean("key_did_aes_cache_enable", false);
                }
                aesEnabled = CloudConfigCache.didAesCacheEnable;
            } catch (Exception e) {
                aesEnabled = false;
            }
            if (aesEnabled) {
                String didAes = AuthPrefs.getInstance().getSpValue("DD_CS_ANDROID_FF_AES");
                if (TextUtils.isEmpty(didAes)) didAes = AuthPrefs.getInstance().getPreference("DD_CS_ANDROID_FF_AES");
                if (!TextUtils.isEmpty(didAes)) {
                    // The AES copy is saved as Base64 of the identifier and then encrypted, so
                    // reading reverses both steps: decrypt, Base64-decode, then build a String
                    // with the platform charset.
                    String decrypted = DataCrypto.staticDecrypt(didAes);
                    if (!TextUtils.isEmpty(decrypted)) {
                        did = new String(Base64.decode(decrypted, Base64.NO_WRAP));
                    } else {
                        ReadReporter.report("step_dec_sp_a");
                    }
                } else {
                    ReadReporter.report("step_sp_a");
                }
                LwpLog.logInfo(StringUtils.getAppendString("Read aes-did ", did, " source ",didAes));
            }
        }

        LwpLog.logInfo(StringUtils.getAppendString("START: did ", did));
        try {
            if (!TextUtils.isEmpty(did)) {
                // The pattern accepts word characters, '+', '/', and the range '=' to '@', which
                // covers the standard Base64 alphabet and padding.
                if (TextUtils.isEmpty(did) || !did.matches("[\\w+/=-@]+")) {
                    TraceHelper.traceDevice(StringUtils.getAppendString("[Base] did illegal sp ", did));
                    // 如果没有重试过，则重试
                    if (!didRetried) {
                        didRetried = true;
                        did = createFallbackDid(context);
                        saveDid(context, did);
                        return did;
                    }
                }
                cachedDid = did;
                return did;
            }

            // Reached only when neither preference source gave a value; a file value that fails
            // the check is logged but still cached and returned, unlike the preference case.
            did = loadDidFromFile(context);
            if (!TextUtils.isEmpty(did)) {
                if (TextUtils.isEmpty(did) || !did.matches("[\\w+/=-@]+")) {
                    TraceHelper.traceDevice(StringUtils.getAppendString("[Base] did illegal file ", did));
                }
                cachedDid = did;
                return did;
            }

            // Persisting right away lets the next process find the new value in preferences.
            did = createFallbackDid(context);
            saveDid(context, did);

            return did;
        } finally {
            LwpLog.logInfo(StringUtils.getAppendString("END: did ", did));
            if (TextUtils.isEmpty(did)) {
                ReadReporter.report("step_did_res");
            }
        }
    }

    /**
     * 生成兜底设备ID
     */
    public static String createFallbackDid(Context context) {
        String did = null;
        try {
            // The DeviceInfo id is preferred; any Throwable leaves did null, which falls
            // through to generation.
            did = app.deviceinfo.DeviceInfo.getDeviceId();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(did) || !did.matches("[\\w+/=-@]+")) {
            TraceHelper.traceDevice("[Base] did illegal utdid, " + did);
            try {
                // buildDidBytes returns 18 bytes, so the result is 24 Base64 characters with no
                // padding; if it throws, did keeps the rejected value, possibly null.
                did = Base64.encodeToString(buildDidBytes(context), Base64.NO_WRAP);
                if (TextUtils.isEmpty(did) || !did.matches("[\\w+/=-@]+")) {
                    TraceHelper.traceDevice("[Base] did character gen, " + did);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty("")) {
            did = did + "";
        }
        return did;
    }

    /**
     * 从文件加载设备ID
     */
    public static String loadDidFromFile(Context context) {
        String did = null;
        if (!TextUtils.isEmpty("did")) {
            String filePath = null;
            try {
                // The "auth" folder sits beside the files directory and is created if missing; if
                // anything throws, filePath becomes null and new File(null, "did") resolves to a
                // plain relative "did".
                filePath = context.getFilesDir().getParent() + "/auth";
                File dirFile = new File(filePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                filePath = null;
            }
            File cacheFile = new File(filePath, "did");
            if (!cacheFile.exists()) {
                LwpLog.logWarn("Read no cache file");
            } else {
                BufferedReader reader = null;
                try {
                    // A single read of at most 512 chars is used; longer content is truncated, and
                    // the read may return fewer chars than the file holds.
                    char[] chars = new char[512];
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
                    int count = reader.read(chars, 0, 512);
                    if (count > 0) {
                        did = String.valueOf(chars, 0, count);
                    }
                } catch (Throwable e) {
                    LwpLog.logInfoFormatted("Read did exp ", e.getMessage());
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
        LwpLog.logInfo(StringUtils.getAppendString("Read did from file ", did));
        if (TextUtils.isEmpty(did)) {
            ReadReporter.report("step_file_s");
        } else {
            // The file holds the same encoded form as the preference, so it is decoded with
            // DataCrypto before use.
            did = DataCrypto.staticDecrypt(did);
            if (TextUtils.isEmpty(did)) {
                ReadReporter.report("step_dec_file_s");
            }
        }
        return did;
    }

    /**
     * 保存设备ID
     */
    public static void saveDid(Context context, String did) {
        try {
            // cachedDid is set before any write, so this process serves the value from memory even
            // if every store fails; exceptions are swallowed.
            cachedDid = did;
            String encodedDid = DataCrypto.staticEncrypt(did);
            // 保存加密设备ID
            boolean saveAesResult = saveAesDid(did);
            // The writes to the preference and to DeviceIdWriter happen while the log message is
            // built, so this line cannot be removed without removing them; the flags are logged as
            // 1 or 0 in the order preference, file, AES copy.
            LwpLog.logInfo(StringUtils.getAppendString("Save did ", did, " source ", encodedDid, ", ",
                    (AuthPrefs.getInstance().putPreference("DD_CS_ANDROID_FF", encodedDid) ? "1" : "0"), ", ",
                    (DeviceIdWriter.saveDeviceId(context, encodedDid) ? "1" : "0"), ", ", (!saveAesResult ? "0" : "1")));
        }catch (Exception e){
            
        }
    }

    /**
     * 保存Aes原始设备ID
     */
    public static boolean saveAesDid(String did) {
        if (!TextUtils.isEmpty(did)) {
            ConcurrentHashMap<String, Boolean> switches = CloudConfigCache.switchCache;
            try {
                if (CloudConfigCache.didAesCacheEnable == null) {
                    CloudConfigCache.didAesCacheEnable = ConfigStore.getInstance().getBoolean("key_did_aes_cache_enable", false);
                }
                // When the switch is off, nothing is written and false is returned; the result is
                // cached in the same field getDid reads.
                if (!CloudConfigCache.didAesCacheEnable) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            // getBytes uses the platform default charset, which matches the new String call used
            // when reading the copy back.
            String didAes = Base64.encodeToString(did.getBytes(), Base64.NO_WRAP);
            if (!TextUtils.isEmpty(didAes)) {
                didAes = DataCrypto.staticEncrypt(didAes);
                boolean saveAesResult = false;
                if (!TextUtils.isEmpty(didAes)) {
                    saveAesResult = AuthPrefs.getInstance().putPreference("DD_CS_ANDROID_FF_AES", didAes);
                }
                LwpLog.logInfo(StringUtils.getAppendString("Save aes-did ", did, " source ", didAes));
                return saveAesResult;
            }
        }
        return false;
    }

    /**
     * 构建设备ID字节数组
     */
    public static byte[] buildDidBytes(Context context) throws Exception {
        // Layout, all big-endian: 4 bytes of seconds since the epoch, 4 random bytes, the bytes 1
        // and 0, 4 bytes of a device-string hash, then 4 bytes of an HMAC-derived hash, giving 18
        // bytes in total.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int time = (int) (System.currentTimeMillis() / 1000);
        int randomNumber = new Random().nextInt();
        byte[] timeOfSecond = intToBytes(time);
        byte[] randomBytes = intToBytes(randomNumber);

        out.write(timeOfSecond, 0, 4);
        out.write(randomBytes, 0, 4);
        out.write(1);
        out.write(0);

        String imeiOrMeid = "";
        try {
            // Below API 26 the telephony device id is read, and any exception it throws is caught;
            // from API 26 on, a random UUID is used, so each call yields a different string.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                imeiOrMeid = telephonyManager.getDeviceId();
            } else {
                imeiOrMeid = java.util.UUID.randomUUID().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no string was obtained, 16 bytes built from seconds, the low bits of nanoTime and
        // two random ints are Base64-encoded, so hashCode still has input.
        if (TextUtils.isEmpty(imeiOrMeid)) {
            int reTime = (int)(System.currentTimeMillis() / 1000L);
            int deviceTime = (int)System.nanoTime();  // 获取高精度的时间戳
            int random1 = (new Random()).nextInt();
            int random2 = (new Random()).nextInt();
            byte[] timeDev1 = intToBytes(reTime);
            byte[] timeDev2 = intToBytes(deviceTime);
            byte[] random1Bytes = intToBytes(random1);
            byte[] random2Bytes = intToBytes(random2);
            byte[] devBytes = new byte[16];
            System.arraycopy(timeDev1, 0, devBytes, 0, 4);
            System.arraycopy(timeDev2, 0, devBytes, 4, 4);
            System.arraycopy(random1Bytes, 0, devBytes, 8, 4);
            System.arraycopy(random2Bytes, 0, devBytes, 12, 4);
            imeiOrMeid = Base64.encodeToString(devBytes, Base64.NO_WRAP);
        }

        // Only the 32-bit String.hashCode of the device string enters the identifier, not the
        // string itself.
        int meidHashCode = imeiOrMeid.hashCode();
        out.write(intToBytes(meidHashCode), 0, 4);
        byte[] dataToHmac = out.toByteArray();

        // The HMAC covers the 14 bytes written so far; hashing its Base64 text adds 4 more bytes
        // to the end as a check field.
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secretKey = new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), mac.getAlgorithm());
        mac.init(secretKey);
        byte[] hmacBin = mac.doFinal(dataToHmac);
        String hmacH = Base64.encodeToString(hmacBin, Base64.NO_WRAP);
        int hmacHashCode = hmacH.hashCode();
        // write(byte[]) writes all four bytes, just like the explicit-length writes above.
        out.write(intToBytes(hmacHashCode));
        return out.toByteArray();
    }

    /**
     * 整数转字节数组
     */
    public static byte[] intToBytes(int value) {
        // Big-endian order: 0x12345678 gives 0x12, 0x34, 0x56, 0x78; negative values keep their
        // two's-complement bytes, so -1 gives four 0xFF bytes.
        byte[] src = new byte[4];
        src[0] = (byte)(value >> 24 & 255);
        src[1] = (byte)(value >> 16 & 255);
        src[2] = (byte)(value >> 8 & 255);
        src[3] = (byte)(value & 255);
        return src;
    }
}
