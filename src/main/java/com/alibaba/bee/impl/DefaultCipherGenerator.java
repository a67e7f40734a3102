/*
 * Derives a key string as the lowercase hex MD5 of a device description made of model, a CPU ABI,
 * board, hardware and device name, joined by slashes. Each generate call made without a remembered
 * ABI tries the next candidate ABI. Once a caller reports success through hit, the ABI of the most
 * recent attempt is saved in default SharedPreferences and reused on every later call. resetAbi
 * forgets the saved ABI, and the next calls continue the search from the current index.
 */
package com.alibaba.bee.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.bee.CipherGenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultCipherGenerator implements CipherGenerator {
    /**
     * Starts at -1, which fails the bounds test, so the first call uses Build.CPU_ABI. With two
     * supported ABIs, successive calls use CPU_ABI, SUPPORTED_ABIS[0], SUPPORTED_ABIS[1], and then
     * CPU_ABI for every call after that.
     */
    private AtomicInteger mAbiIndex = new AtomicInteger(-1);

    /**
     * Static, so it is shared by all instances; hit sets it and nothing here clears it.
     */
    private static boolean sIsHit = false;

    private String mHitABI;
    private String mCurrentABI;
    private String mLastPhoneInfo;
    protected Context mContext;
    protected SharedPreferences mSharedPrefs;
    public final static String KEY_DB_ABI = "dt_default_db_abi";

    public synchronized String getPhoneInfo() {
        String abi = mHitABI;
        if (TextUtils.isEmpty(abi)) {
            int abiIndex = mAbiIndex.getAndIncrement();

            if (!(Build.SUPPORTED_ABIS == null
                    || Build.SUPPORTED_ABIS.length == 0
                    || abiIndex < 0
                    || abiIndex >= Build.SUPPORTED_ABIS.length)) {
                abi = Build.SUPPORTED_ABIS[abiIndex];
            } else {
                abi = Build.CPU_ABI;
            }
        }

        // Set even when the remembered ABI is used, so hit always persists the ABI behind the most
        // recent description.
        mCurrentABI = abi;

        StringBuilder phoneInfo = new StringBuilder();
        phoneInfo.append(Build.MODEL)
                 .append("/")
                 .append(abi)
                 .append("/")
                 .append(Build.BOARD)
                 .append("/")
                 .append(Build.HARDWARE)
                 .append("/")
                 .append(Build.DEVICE);

        return phoneInfo.toString();
    }

    public DefaultCipherGenerator(Context context) {
        mContext = context;
        initDefaultABI();
    }

    private String encrypt() {
        String phoneInfo = getPhoneInfo();
        mLastPhoneInfo = phoneInfo;
        if (TextUtils.isEmpty(phoneInfo)) {
            return "";
        }
        String res = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; the 16-byte digest becomes 32 hex
            // characters.
            digest.update(phoneInfo.getBytes());
            byte[] out = digest.digest();
            res = toHexString(out);
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 gives the same empty result as an empty description.
            return "";
        }
        return res;
    }

    private void initDefaultABI() {
        if (mContext != null) {
            // A saved ABI is restored only when a context was given; without one, mSharedPrefs
            // stays null.
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            mHitABI = mSharedPrefs.getString(KEY_DB_ABI, null);
        }
    }

    private static String toHexString(byte[] array) {
        if (array == null || array.length <= 0) {
            return "";
        }

        StringBuilder s = new StringBuilder(array.length * 2);
        for (byte b : array) {
            int val = b & 0xff;
            // Pads one-digit bytes, so 0x0a becomes "0a" and every byte yields exactly two
            // characters.
            if (val < 0x10) {
                s.append("0");
            }
            s.append(Integer.toHexString(val));
        }

        return s.toString();
    }

    @Override
    public String generate() {
        return encrypt();
    }

    public String getLastPhoneInfo() {
        return mLastPhoneInfo;
    }

    public boolean hasHit() {
        return !TextUtils.isEmpty(mHitABI);
    }

    public void hit() {
        sIsHit = true;
        if (TextUtils.isEmpty(mHitABI)) {
            // Persists only the first success; if an ABI is already remembered, hit only sets the
            // static flag.
            mHitABI = mCurrentABI;
            if (mSharedPrefs != null) {
                mSharedPrefs.edit()
                            .putString(KEY_DB_ABI, mHitABI)
                            .apply();
            }
        }
    }

    public boolean isHit() {
        // Needs both a remembered ABI and a hit in this process; an ABI saved in an earlier run
        // leaves sIsHit false until hit is called again.
        return hasHit() && sIsHit;
    }

    public void resetAbi() {
        mHitABI = null;
        if (mSharedPrefs != null) {
            mSharedPrefs.edit().remove(KEY_DB_ABI).apply();
        }
    }
}
