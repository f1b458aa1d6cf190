/*
 * Runnable that fills TokenInfo's static identifiers on its first run and passes their JSON to the
 * given callback. The ready flag limits collection to one run, while the JSON is rebuilt and
 * handed over every time.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import dgb.io.PrefsHolder;

import com.ipl.iplclient.basic.IPLLib;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class TokenInfoTask implements Runnable {
  public final Context context;
  public final IPLLib.o callback;

  public TokenInfoTask(Context c, IPLLib.o callback) {
    this.context = c;
    this.callback = callback;
  }

  @Override public void run() {
    Context m = context;
    // Identifier collection runs only until ready is set; later runs reuse the stored values.
    if (!TokenInfo.ready) {
      TokenInfo.androidId = PackageUtil.getAndroidId(m);
      TokenInfo.gid = AdvertisingIdHelper.getAdvertisingId(m);
      TokenInfo.installTime = PackageUtil.getInstallTime(m);

      // ntk and ntkHash are set only when empty, so values already present are kept.
      if (TextUtils.isEmpty(TokenInfo.ntk)) {
        TokenInfo.ntk = PrefsHolder.getTK(m);
      }

      if (TextUtils.isEmpty(TokenInfo.ntkHash)) {
        // ntkHash is the Base64 of the MD5 of the Android id; Base64.DEFAULT ends the encoded
        // string with a line break.
        String mTokenInfo = PackageUtil.getAndroidId(m);
        try {
          MessageDigest md5 = MessageDigest.getInstance("MD5");
          md5.update(mTokenInfo.getBytes("UTF-8"));
          mTokenInfo = Base64.encodeToString(md5.digest(), Base64.DEFAULT);
        } catch (NoSuchAlgorithmException e) {
          AdEventLogger.logError("TokenInfoHelper", "Encoding#1 not found.", e);
        } catch (UnsupportedEncodingException e) {
          AdEventLogger.logError("TokenInfoHelper", "Encoding#2 not found.", e);
        }
        TokenInfo.ntkHash = mTokenInfo;
      }
      TokenInfo.ready = true;
    }

    // Called on every run, whether or not the fields were just filled.
    JSONObject token = TokenInfo.toJson();
    callback.a(token);
  }
}
