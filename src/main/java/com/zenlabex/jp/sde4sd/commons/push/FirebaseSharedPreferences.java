/*
 * Keeps the three values needed to build FirebaseOptions (project ID, application ID and API key)
 * in an encrypted shared-preferences file, and builds options from them again. Both read and write
 * open the file through getPreferences, which returns null on any failure, so read then yields
 * null and write yields false. read falls back to fixed default strings for keys that were never
 * written, so it returns options even before the first write.
 */
package com.zenlabex.jp.sde4sd.commons.push;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.firebase.FirebaseOptions;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Firebase関連の共有設定を読み書きするユーティリティクラス.<br>
 * FirebaseAppを初期化するために必要な{@link FirebaseOptions}を暗号化された共有設定に保持する.
 */
public class FirebaseSharedPreferences {

  /**
   * Shared by read and write. Renaming it makes earlier values unreachable, and read then returns
   * the defaults.
   */
  private static final String PREFERENCES_FILE_NAME = "push_preferences";
  /**
   * Renaming any of these three keys also hides the stored value, so read silently falls back to
   * its default.
   */
  private static final String KEY_PROJECT_ID = "projectId";
  private static final String KEY_APPLICATION_ID = "applicationId";
  private static final String KEY_API_KEY = "apiKey";

  /** ログ用タグ */
  private static final String TAG = PushMessageQueue.class.getSimpleName();

  /**
   * 暗号化された共有設定から{@link FirebaseOptions}を読み込む.<br>
   * 読込に失敗した場合は、null を返す.
   *
   * @param context コンテキスト
   * @return 読み込んだFirebaseOptions
   */
  public static FirebaseOptions read(Context context) {
    SharedPreferences preferences = getPreferences(context);
    if (preferences == null) {
      return null;
    }
    // A default is used only when the key is absent. Before the first write, read builds options
    // from these defaults alone rather than returning null.
    String projectId = preferences.getString(KEY_PROJECT_ID, "sbrowser-project-id");
    String applicationId = preferences.getString(KEY_APPLICATION_ID, "1:000000000000:android:0000000000000000000000");
    String apiKey = preferences.getString(KEY_API_KEY, "AIxxxxxxxxxxxxxxxxxxxxxxxxx_xxxxxxxxxxx");
    return new FirebaseOptions.Builder()
        .setProjectId(projectId)
        .setApplicationId(applicationId)
        .setApiKey(apiKey)
        .build();
  }

  /**
   * 暗号化された共有設定に{@link FirebaseOptions}を書き込む.<br>
   * 書込に失敗した場合は、falseを返す.
   *
   * @param options 書き込むFirebaseOptions
   * @param context コンテキスト
   * @return 書き込めた場合はtrue
   */
  public static boolean write(FirebaseOptions options, Context context) {
    SharedPreferences preferences = getPreferences(context);
    if (preferences == null) {
      return false;
    }
    SharedPreferences.Editor editor = preferences.edit();
    String projectId = options.getProjectId();
    String applicationId = options.getApplicationId();
    String apiKey        = options.getApiKey();
    editor.putString(KEY_PROJECT_ID, projectId);
    editor.putString(KEY_APPLICATION_ID, applicationId);
    editor.putString(KEY_API_KEY, apiKey);
    // apply() updates the in-memory copy at once and writes to disk in the background, so true
    // means the values are queued, not yet persisted.
    editor.apply();
    return true;
  }

  @Nullable
  private static SharedPreferences getPreferences(Context context) {
    try {
      // 保存データの暗号化(KeyStoreで保護)するセキュアな共有設定を読み込む
      String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
      // Preference names are encrypted deterministically with AES256-SIV so that lookups by key
      // still work; values use AES256-GCM. The master key lives in the Android Keystore.
      return EncryptedSharedPreferences.create(
          PREFERENCES_FILE_NAME,
          mainKeyAlias,
          context,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception e) {
      // 読込に失敗した場合
      SdeCmnLogTrace.e(TAG, e.getMessage(), e);
    }
    // Reached after any exception from creating the key or opening the file; callers read null as
    // failure.
    return null;
  }

}
