/*
 * Sends install, referrer, activity and organic-status events to ToolStatsCore under the event
 * name ipl_ua, each as an encrypted JSON payload. Every report, whether a single key/value pair or
 * a ready-made JSONObject, goes through buildPayload, which stamps it with a time and version,
 * encrypts it with a fresh AES key and wraps that key with RSA. The static appContext, set by the
 * constructor, supplies the context for referrer, install-info and organic reports, so an instance
 * must exist before those run. The two static IPLLib.o callbacks feed asynchronous token and
 * organic results into the same path.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.ipl.iplclient.basic.IPLLib;
import com.galvotor.stats.ToolStatsCore;

import java.lang.ref.WeakReference;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class IplReporter implements AdLevels {

    private static final String TAG = "IPLLibDefaultSender";

    /**
     * Reports a non-null token object nested under ipl_tk; a null result is only logged and never
     * sent.
     */
    public final static IPLLib.o<JSONObject> tokenCallback = new IPLLib.o<JSONObject>() {

        @Override
        public void a(JSONObject jsonObject) {
            if (jsonObject != null) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("ipl_tk", jsonObject);
                    reportEncrypted(json);
                } catch (JSONException e) {
                    if (AppConfig.enableLog) {
                        AdEventLogger.error(TAG, "TK status report error", e);
                    }
                }
            } else {
                if (AppConfig.enableLog) {
                    if (AppConfig.enableLog) {
                        AdEventLogger.warn(TAG, "TK json not ready");
                    }
                }
            }
        }
    };

    /**
     * Maps the organic flag to the strings isorg or notorg and reports it under ipl_org.
     */
    public final static IPLLib.o<Boolean> organicCallback = new IPLLib.o<Boolean>() {

        @Override
        public void a(Boolean isOrganicUser) {
            reportKeyValue("ipl_org", isOrganicUser ? "isorg" : "notorg");
        }
    };

    public static final String publicKey = KeyHolder.encode("MIGfMA0GCScMGDw5JCDXBZVVB3MHXYQXwQMSbDBM9C8P11rOjlL51j7pv1ZenXoXXVKNa0ljwd8UKD59njAgGflfYHpNp2aQ6Ldg+2NjrmdbfWfsQUacokAjJo7QzCVE/6IDiPf6+dDkiaNlbNSGchrHS7JgvSOKjkbEMhVjcYg/RHpfWsc1R3na7xIoiZAiiykDcymnb+LVhDA95RQEHZWI".getBytes());

    /**
     * Shared by all instances, since each constructor call replaces it; get() returns null once
     * the referent is cleared.
     */
    public static WeakReference<Context> appContext;

    public IplReporter(Context context) {
        // The application context is stored rather than the caller's, so an Activity passed in is
        // not the one held.
        appContext = new WeakReference<>(context.getApplicationContext());
    }

    @Override
    public void reportAlive() {
        if (AppConfig.enableLog) {
            AdEventLogger.debug(TAG, "report alive");
        }
        reportKeyValue("ipl_alive", "alive");
    }

    @Override
    public void reportActive(Level level) {
        if (AppConfig.enableLog) {
            AdEventLogger.debug(TAG, new StringBuilder("report active").append(level.name()).toString());
        }
        reportKeyValue("ipl_active", level.name());
        // Every level except LEVEL_6 also reports ipl_start and asks IPLLib to report its period
        // status; LEVEL_6 sends only ipl_active.
        if (!level.equals(Level.LEVEL_6)) {
            if (AppConfig.enableLog) {
                AdEventLogger.debug(TAG, "report start");
            }
            reportKeyValue("ipl_start", "start");
            IPLLib.tryReportPeriodStatus();
        }
    }

    /**
     * Incoming signs are ignored here; only reportSign sends one.
     */
    @Override
    public void onSignReceived(String sign) {

    }

    @Override
    public void reportSign(String sign) {
        reportKeyValue("ipl_sign", sign);
    }

    public void report(String key, String value) {
        reportKeyValue(key, value);
    }

    public void reportInstaller(Context context) {
        String installer = AdEventLogger.getInstallerName(context, context.getPackageName());
        // A null installer name is sent as an empty string, so the key is still present.
        reportKeyValue("ipl_installer", installer != null ? installer : "");
    }

    public void reportReferrer(ReferrerInfo referrerInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("ipl_install_referrer", referrerInfo.installReferrer);
            json.put("ipl_ref_ct", referrerInfo.refCt);
            json.put("ipl_ref_inst", referrerInfo.refInst);
            json.put("ipl_ref_rep", referrerInfo.refRep);
            // A null PackageInfo is reported as an empty version name instead of leaving the key
            // out.
            PackageInfo packageInfo = PackageUtil.getPackageInfo(appContext.get());
            if (packageInfo == null) {
                json.put("ipl_ref_play_vn", "");
            } else {
                json.put("ipl_ref_play_vn", packageInfo.versionName);
            }
            reportEncrypted(json);
        } catch (JSONException e) {
            if (AppConfig.enableLog) {
                AdEventLogger.error(TAG, e.toString(), e);
            }
        }

    }

    public void reportInstallInfo(InstallInfo installInfo) {
        try {
            JSONObject json = new JSONObject();
            json.put("install_time", installInfo.installTime);
            json.put("sign", installInfo.sign);
            json.put("lc", installInfo.lc);
            json.put("referrer", installInfo.referrer);
            json.put("deep_link", installInfo.deepLink);
            json.put("deep_link_time", installInfo.deepLinkTime);
            json.put("deep_link_retry", installInfo.deepLinkRetry);
            json.put("aid", installInfo.aid);
            json.put("gaid", installInfo.gaid);
            Context context = appContext.get();
            String installer = AdEventLogger.getInstallerName(context, context.getPackageName());
            json.put("installer", installer != null ? installer : "");
            JSONObject newJson = new JSONObject();
            // The install fields are serialized to text and nested under ipl_install_info, so the
            // receiver gets one string value rather than a nested object.
            newJson.put("ipl_install_info", json.toString());
            reportEncrypted(newJson);
        } catch (JSONException e) {
            if (AppConfig.enableLog) {
                AdEventLogger.error(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Builds a one-entry object and encrypts it via buildPayload; if building the object throws a
     * JSONException, nothing is sent.
     */
    public static void reportKeyValue(String key, String value) {
        Object reporter;
        String payload;
        try {
            JSONObject json = new JSONObject();
            json.put(key, value);
            reporter = IPLLib.getReporter();
            payload = buildPayload(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The IPLLib reporter is cast to ToolStatsReporter to obtain the context that
        // ToolStatsCore needs.
        ToolStatsCore.getInstance(((ToolStatsReporter) reporter).context).reportEvent("ipl_ua", payload, 0);
    }

    public static void reportEncrypted(JSONObject json) {
        // Same send path as reportKeyValue, for an object the caller built; buildPayload adds et
        // and v to that object in place.
        Object reporter = IPLLib.getReporter();
        String payload = buildPayload(json);
        ToolStatsCore.getInstance(((ToolStatsReporter) reporter).context).reportEvent("ipl_ua", payload, 0);
    }

    public void reportJson(JSONObject jsonObject) {
        reportEncrypted(jsonObject);
    }

    public static String buildPayload(JSONObject json) {
        JSONObject newJson = new JSONObject();
        try {
            // The caller's object is modified: et gets the current epoch milliseconds and v the
            // version text, both before encryption so they are inside the ciphertext.
            json.put("et", System.currentTimeMillis());
            json.put("v", "2.6.0.0");
            if (AppConfig.enableLog) {
                AdEventLogger.info(TAG, new StringBuilder("time: ").append(System.currentTimeMillis()).append(" js: ").append(json.toString()).toString());
            }
            // The json is encrypted with a fresh AES key, which is itself encrypted with the RSA public key
            String aesKey = generateAesKey();
            String encryptedKey = rsaEncrypt(aesKey, "MIGfMA0GCScMGDw5JCDXBZVVB3MHXYQXwQMSbDBM9C8P11rOjlL51j7pv1ZenXoXXVKNa0ljwd8UKD59njAgGflfYHpNp2aQ6Ldg+2NjrmdbfWfsQUacokAjJo7QzCVE/6IDiPf6+dDkiaNlbNSGchrHS7JgvSOKjkbEMhVjcYg/RHpfWsc1R3na7xIoiZAiiykDcymnb+LVhDA95RQEHZWI");
            // The output carries a, the stored publicKey field; b, the RSA-wrapped AES key; and c,
            // the AES-encrypted JSON text.
            newJson.put("a", IplReporter.publicKey);
            newJson.put("b", encryptedKey);
            newJson.put("c", aesEncrypt(json.toString(), aesKey));
        } catch (JSONException e) {
            if (AppConfig.enableLog) {
                AdEventLogger.warn(TAG, e.toString());
            }
        }
        if (AppConfig.enableLog) {
            AdEventLogger.info(TAG, new StringBuilder("time: ").append(System.currentTimeMillis())
                    .append(" Encrypted json: ").append(newJson.toString()).toString());
        }
        return newJson.toString();
    }

    public void confirmOrganic() {
        if (AppConfig.enableLog) {
            AdEventLogger.info(TAG, new StringBuilder("Start confirming organic status...now: ")
                    .append(IPLLib.isOrganicUser()).toString());
        }
        // Starts the organic check, whose answer arrives later through organicCallback, then
        // reports the token at once if TokenInfo is ready, or otherwise posts a TokenInfoTask
        // carrying tokenCallback to a worker thread.
        IPLLib.confirmIsOrganicUser(organicCallback);
        Context context = appContext.get();
        IPLLib.o<JSONObject> toReport = tokenCallback;
        if (TokenInfo.ready) {
            toReport.a(TokenInfo.toJson());
        } else {
            ThreadHelper.postToWorker(new TokenInfoTask(context, toReport));
        }
    }

    /**
     * Decodes the Base64 X.509 key, encrypts the UTF-8 bytes with RSA and PKCS#1 padding, and
     * returns them encoded by BytesEncoder. Null or blank input, and any failure, return the input
     * unchanged. Being static synchronized, it shares the class lock with aesEncrypt, so the two
     * never run at the same time.
     */
    public static synchronized String rsaEncrypt(String data, String publicKeyStr) {
        if (data == null || data.trim().length() == 0) {
            return data;
        }
        try {
            byte[] bte = Base64.decode(publicKeyStr.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(bte);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(x509EncodedKeySpec);
            Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] b = data.getBytes("utf-8");
            return BytesEncoder.encode(cipher.doFinal(b));
        } catch (Exception e) {
            if (AppConfig.enableLog) {
                AdEventLogger.error("stat.EncryptionUtil", "Failed to encrypt via RSA.", e);
            }
            return data;
        }
    }

    /**
     * Returns a new random 128-bit AES key as Base64 text. If generation fails, it tries to create
     * and cache a key in KeyHolder once, and returns the cached Base64 value, which is null if no
     * key was ever cached.
     */
    public static String generateAesKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey key = generator.generateKey();
            byte[] aesKeyBytes = key.getEncoded();
            return Base64.encodeToString(aesKeyBytes, Base64.DEFAULT);
        } catch (Exception e) {
            if (AppConfig.enableLog) {
                String msg = e.toString();
                if (AppConfig.enableLog) {
                    AdEventLogger.warn(TAG, msg);
                }
            }
            // The cached key is created only the first time and then reused by every later failing
            // call.
            if (KeyHolder.cachedKeyBytes == null) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                    keyGenerator.init(128);
                    SecretKey secretKey = keyGenerator.generateKey();
                    KeyHolder.cachedKeyBytes = secretKey.getEncoded();
                    KeyHolder.cachedKeyBase64 = Base64.encodeToString(KeyHolder.cachedKeyBytes, Base64.DEFAULT);
                } catch (Exception ignored) {
                }
            }
            return KeyHolder.cachedKeyBase64;
        }
    }

    /**
     * Encrypts the UTF-8 text with AES in ECB mode with PKCS5 padding, using the Base64-decoded
     * key, and encodes the result with BytesEncoder. As in rsaEncrypt, null or blank data and any
     * failure, including a null key, return the input unchanged.
     */
    public static synchronized String aesEncrypt(String data, String keyBase64) {
        if (data == null || data.trim().length() == 0) {
            return data;
        }
        try {
            byte[] keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] aesEncrypted = cipher.doFinal(data.getBytes("utf-8"));
            return BytesEncoder.encode(aesEncrypted);
        } catch (Exception e) {
            if (AppConfig.enableLog) {
                AdEventLogger.error("stat.EncryptionUtil", "Failed to encrypt via AES.", e);
            }
            return data;
        }
    }
}
