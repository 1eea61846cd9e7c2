/*
 * Shows a strong-biometric prompt as soon as the activity is created. On success it opens
 * encrypted SharedPreferences, whose AES key is bound to user authentication, and hands them to
 * the application object. On an error it finishes without storing anything. Either way the caller
 * gets RESULT_OK with the same fixed extra. The authentication validity period comes from the
 * "databaseInformation" preferences, and the prompt is cancelled on pause and destroy. The static
 * getPreferences can also be called directly with authentication turned off.
 */
package com.zenlabex.jp.sde4sd.commons.database.sqlcipher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.Executor;

public class SdeExecSqlBiometricPromptActivity extends FragmentActivity {
    private static final String LOG_TAG = SdeExecSqlBiometricPromptActivity.class.getSimpleName();

    /**
     * Both the error and success callbacks put this key and value on the result, so the extra says
     * nothing about which outcome happened.
     */
    private static final String DUMMY_RESULT_DATA_KEY = "data" ;
    private static final String DUMMY_RESULT_DATA = "DUMMY_DATA" ;
    private Context context;
    private SharedPreferences encryptedSharedPreference;
    private BiometricPrompt biometricPrompt;
    /**
     * Read in onCreate and passed to getPreferences; it falls back to
     * SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT when "duration" was never stored.
     */
    private int authValidDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // One result Intent is shared by the callbacks below; it is final so the anonymous
        // callback can capture it.
        final Intent data = new Intent();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("databaseInformation",Context.MODE_PRIVATE );
        authValidDuration = sharedPreferences.getInt("duration",SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT);

        // Only strong biometrics are allowed and there is no device-credential fallback, so the
        // builder requires the negative button text set here.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getResources().getString(R.string.biometricprompt_db_title))
                .setDescription(getResources().getString(R.string.biometricprompt_db_text))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(getResources().getText(R.string.cancel))
                .build();

        // With the main executor, setResult and finish in the callbacks run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                SdeCmnLogTrace.d(LOG_TAG,"bio Error");
                data.putExtra(DUMMY_RESULT_DATA_KEY, DUMMY_RESULT_DATA);
                setResult(RESULT_OK,data);
                finish();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                SdeCmnLogTrace.d(LOG_TAG,"bio Success");

                data.putExtra(DUMMY_RESULT_DATA_KEY, DUMMY_RESULT_DATA);

                try {
                    // If this throws, the field keeps its previous value (null on the first
                    // success), and that value is what is passed to the application on the next
                    // line.
                    encryptedSharedPreference = getPreferences(context, true , authValidDuration);
                } catch (GeneralSecurityException e) {
                    SdeCmnLogTrace.e(LOG_TAG,e.getClass().getSimpleName());
                    SdeCmnLogTrace.e(LOG_TAG,e.getMessage());
                }
                ((SdeDataApplication)getApplication()).setSqlitePasswordPreference(encryptedSharedPreference);

                setResult(RESULT_OK,data);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                SdeCmnLogTrace.d(LOG_TAG,"bio Fail");
            }
        });
        biometricPrompt.authenticate(promptInfo);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 turns off the exit transition animation when the activity closes.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here makes the prompt report an error, which ends the activity through
        // onAuthenticationError.
        if(biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    /**
     * Builds the spec for a 256-bit AES-GCM key under "sqlcipheralias" and opens the
     * "sqlitePassword" file with it. IOException and IllegalArgumentException are logged and make
     * the method return null, while GeneralSecurityException propagates to the caller.
     */
    public static SharedPreferences getPreferences(Context context, boolean pIsUseFingerPrint, int pAuthValidSeconds) throws GeneralSecurityException {
        try {
            final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("sqlcipheralias", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256);

            if (pIsUseFingerPrint) {
                builder.setUserAuthenticationRequired(true);
                // Enrolling new biometrics does not invalidate the key.
                builder.setInvalidatedByBiometricEnrollment(false);
                // A validity period is set only when pAuthValidSeconds is at least the default;
                // smaller values leave the keystore's default authentication rule in place.
                if(pAuthValidSeconds >= SdeExecSql.INFORMATION_DATABASE_DURATION_DEFAULT) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // API 30 and later use setUserAuthenticationParameters limited to strong
                        // biometrics; older releases use the duration-only setter below. In both
                        // branches StrongBox is requested only when the device reports the
                        // feature.
                        builder.setUserAuthenticationParameters(pAuthValidSeconds, KeyProperties.AUTH_BIOMETRIC_STRONG);
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                            builder.setIsStrongBoxBacked(true);
                        }
                    } else {
                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
                            builder.setIsStrongBoxBacked(true);
                        }

                        builder.setUserAuthenticationValidityDurationSeconds(pAuthValidSeconds);
                    }
                }
            }else {
                builder.setUserAuthenticationRequired(false);
            }

            // MasterKeys generates the key only if the keystore does not already hold this alias,
            // and returns the alias for EncryptedSharedPreferences.
            String masterKeyAlias = MasterKeys.getOrCreate(builder.build());

            // Preference names are encrypted with AES256-SIV, which is deterministic so lookups by
            // name still work, and values with AES256-GCM.
            return EncryptedSharedPreferences
                    .create( "sqlitePassword",
                            masterKeyAlias,
                            context,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM );

        } catch (IOException | IllegalArgumentException e) {
            SdeCmnLogTrace.e(LOG_TAG, e.getMessage(), e);
        }
        return null ;
    }
}
