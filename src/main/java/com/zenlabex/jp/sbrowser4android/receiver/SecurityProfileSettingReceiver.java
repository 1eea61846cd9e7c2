/*
 * Handles an in-house broadcast that asks this app either to import a security profile zip into
 * its private files directory or to export that profile to a given path, and answers each request
 * with a result broadcast. onReceive first calls SigPerm.test with the sender permission and this
 * app's own certificate hash from myCertHash, and does nothing when that test fails. It then
 * dispatches on the ACTION extra. Import copies the given file inward. Export copies the stored
 * profile outward, or a bundled asset when none was imported. Each file-to-file copy is checked by
 * comparing contents. Replies go out through sendBroadcastResult, which repeats the same check
 * before sending.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.util.PkgCert;
import com.zenlabex.jp.sbrowser4android.util.SigPerm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.apache.commons.io.FileUtils;

public class SecurityProfileSettingReceiver extends BroadcastReceiver {
	private static final String 	TAG					= "SecurityProfileSettingReceiver";
	/**
	 * Only intents with this action are handled, and replies are sent with ACTION_RECEIVER
	 * instead.
	 */
	private static final String 	SPS_ACTION 			= "com.zenlabex.jp.spsettingap4sbrowser.BROADCAST_INHOUSE";
	private static final String 	ACTION_RECEIVER 	= "com.zenlabex.jp.sbrowser4android.BROADCAST_INHOUSE";
	private static final String 	IMPORT 				= "IMPORT";
	private static final String 	SECURITY_PROFILE_KEY = "SecurityProfilePath";
	private static final String 	EXPORT 				= "EXPORT";
	private static final String 	OVERRIDE 			= "OVERRIDE";
	private static final String 	ACTION_KEY 			= "ACTION";
	private static final String 	RESULT_KEY 			= "RESULT_CODE";
	/**
	 * Success codes are positive and error codes negative, so a listener can tell them apart by
	 * sign alone.
	 */
	private static final int 		SUCCESS_IMPORT	 	= 1;
	private static final int 		SUCCESS_EXPORT	 	= 2;
	private static final int 		IO_ERROR 			= -2;
	private static final int 		PARAM_ERROR 		= -1;
	private static final int 		SYSTEM_ERROR 		= -99;
	/**
	 * Checked through SigPerm.test before any request is handled and again before each reply is
	 * sent.
	 */
	private static final String 	SIGNATURE_PERMISSION_ANOTHER 	= "com.zenlabex.jp.spsettingap4sbrowser.SENDER";
	private static final String 	SIGNATURE_PERMISSION_RECEIVER 	= "com.zenlabex.jp.spsettingap4sbrowser.RECEIVER";

	public SecurityProfileSettingReceiver() {

	}

	/**
	 * Android runs a receiver's onReceive on the main thread by default, so the file copies below
	 * block it until they finish.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        // 1.ロギング開始
		SdeCmnLogTrace.setTAG(context.getString(R.string.app_name));
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		// ここまで: 1.ロギング開始
		// ※パッケージ署名検証用 ここから //////////////////////////////////////
		if ( !SigPerm.test(context, SIGNATURE_PERMISSION_ANOTHER, myCertHash(context)) ) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			return;
		}
		
		// Intents with any other action are ignored without a reply.
		if (SPS_ACTION.equals(intent.getAction())) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			String action = intent.getStringExtra(ACTION_KEY);
			String destPath =  intent.getStringExtra(SECURITY_PROFILE_KEY);
			int result = 0;
			// A missing ACTION extra is reported under IMPORT with PARAM_ERROR, while an
			// unrecognised ACTION value matches no branch below and gets no reply at all.
			if (action == null) {
				// 2-1. 引数なし
				sendBroadcastResult(context, IMPORT, null, PARAM_ERROR);
				SdeCmnLogTrace.d(new Throwable().getStackTrace());
				return;
			}
			else if (action.equals(IMPORT)) {
				SdeCmnLogTrace.d(new Throwable().getStackTrace());
				// 2-2-1. インポート
				try {
					// A missing SecurityProfilePath extra leaves srcPath null, so new File(null)
					// in doImport throws NullPointerException, which the generic catch turns into
					// SYSTEM_ERROR.
					result = doImport(context, destPath);
					SdeCmnLogTrace.d(new Throwable().getStackTrace());
				} catch (IOException e) {
					SdeCmnLogTrace.e(TAG, "onReceive# IOException", e);
					result = IO_ERROR;
					SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
				} catch (Exception e) {
					SdeCmnLogTrace.e(TAG, "onReceive# Exception", e);
					result = SYSTEM_ERROR;
					SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
				} finally {
					// The finally block makes sure every import attempt, failed or not, is
					// answered, and the import reply carries no path.
					sendBroadcastResult(context, IMPORT, null, result);
					SdeCmnLogTrace.d(new Throwable().getStackTrace(), "result = " + result);
				}
			}
			else if (action.equals(EXPORT) || action.equals(OVERRIDE)) {
				SdeCmnLogTrace.d(new Throwable().getStackTrace());
				// 2-3-1. エクスポート
				if (action.equals(EXPORT)) {
					SdeCmnLogTrace.d(new Throwable().getStackTrace());
					// For EXPORT, an existing destination stops here: checkOverride has already
					// sent an OVERRIDE notice with the path, and nothing is written. A later
					// request with ACTION OVERRIDE skips this check and overwrites the file.
					if ( checkOverride(context, destPath) ) {
						SdeCmnLogTrace.d(new Throwable().getStackTrace());
						return;
					}
					SdeCmnLogTrace.d(new Throwable().getStackTrace());
				}
				try {
					result = doExport(context, destPath);
					SdeCmnLogTrace.d(new Throwable().getStackTrace());
				} catch (URISyntaxException e) {
					SdeCmnLogTrace.e(TAG, "onReceive# URISyntaxException", e);
					result = SYSTEM_ERROR;
					SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
				} catch (IOException e) {
					SdeCmnLogTrace.e(TAG, "onReceive# IOException", e);
					result = IO_ERROR;
					SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
				} catch (Exception e) {
					SdeCmnLogTrace.e(TAG, "onReceive# Exception", e);
					result = SYSTEM_ERROR;
					SdeCmnLogTrace.e(new Throwable().getStackTrace(), e.getMessage());
				} finally {
					// The reply is labelled EXPORT even when the request was OVERRIDE, and it
					// echoes destPath.
					sendBroadcastResult(context, EXPORT, destPath, result);
					SdeCmnLogTrace.d(new Throwable().getStackTrace(), "result = " + result);
				}
			}
		}
        // 3.ロギング終了
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
    }
	
	/*
	 * セキュリティプロファイル[インポート]
	 */
	private int doImport(Context context, String srcPath) throws IOException, URISyntaxException {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "srcPath = " + srcPath);
		// Built from the parent of the files directory plus "files". For example, if getFilesDir()
		// is /data/data/pkg/files, the target is /data/data/pkg/files/SecurityProfile.zip.
		// doExport builds the same path, so both must change together.
		String destPath = context.getFilesDir().getParent() + File.separatorChar+ "files" + File.separatorChar + "SecurityProfile.zip";
		SdeCmnLogTrace.d(new Throwable().getStackTrace(), "destPath = " + destPath);
		
		// An exception from the copy propagates to onReceive, while a copy that completes but
		// differs in content is reported as IO_ERROR.
		saveSP(new File(srcPath), new File(destPath));
		// コピー結果を比較検証する
		if ( !compareFile( new File(srcPath), new File(destPath)) ) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			return IO_ERROR;
		}
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
		return SUCCESS_IMPORT;
	}

	/*
	 * セキュリティプロファイル[エクスポート]
	 */
	private  int doExport(Context context, String destPath) throws URISyntaxException,IOException {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace(), "destPath = " + destPath);
		
		String spPath = context.getFilesDir().getParent() + File.separatorChar+ "files" + File.separatorChar + "SecurityProfile.zip";
		SdeCmnLogTrace.d(new Throwable().getStackTrace(), "spPath = " + spPath);
		File file = new File(spPath);
		// Only this branch verifies the copy against its source, and the asset branch below
		// returns SUCCESS_EXPORT without comparison.
		if( file.exists() ) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			saveSP(new File(spPath), new File(destPath));
			if( !compareFile(new File(spPath), new File(destPath)) ) {
				SdeCmnLogTrace.d(new Throwable().getStackTrace());
				return IO_ERROR;
			}
		}
		else {
			// 未インポートの場合はアセットの既定プロファイルを出力する
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			// Exports the zip bundled in assets when the internal profile file does not exist,
			// that is, when nothing has been imported yet.
			saveSP( context.getResources().getAssets().open("SecurityProfile.zip"), new File(destPath) );
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
		}
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
		return SUCCESS_EXPORT;
	}
	
	/*
	 * 本アプリ署名証明書(SHA-512)を返却する
	 */
	private static String myCertHash(Context context) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		PackageManager pk = context.getPackageManager();
		String sMyCertHash = null;
		try {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			PackageInfo packageinfo = pk.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Each signature's SHA-512 hex string overwrites the previous one, so with several
			// signatures the last one is returned. With none, or when the package lookup fails,
			// the result is null.
			for (int i = 0; i < packageinfo.signatures.length; i++) {
				SdeCmnLogTrace.d(new Throwable().getStackTrace());
				byte[] bSHA512 = PkgCert.computeSHA512(packageinfo.signatures[i].toByteArray());
				sMyCertHash = PkgCert.byte2hex(bSHA512);
				SdeCmnLogTrace.d(new Throwable().getStackTrace(), "sMyCertHash = " + sMyCertHash);
			}
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
		} catch (PackageManager.NameNotFoundException e) {
			SdeCmnLogTrace.e(TAG, "myCertHash# NameNotFoundException", e);
		}
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace(), "sMyCertHash = " + sMyCertHash);
		return sMyCertHash;
	}

	// 出力先が既に存在する場合は上書き確認を通知する
	private boolean checkOverride(Context context, String destPath) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		boolean retVal = false;
		// A null path is not treated as existing, so export proceeds and then fails in doExport at
		// new File(null), which ends as SYSTEM_ERROR.
		if (destPath != null && new File(destPath).exists()) {
			sendBroadcastResult(context, OVERRIDE, destPath);
			SdeCmnLogTrace.d(new Throwable().getStackTrace(), "destPath = " + destPath);
			retVal = true;
		}
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace(), "retVal = " + retVal);
		return retVal;
	}
	
	/**
	 * Commons IO copyFile replaces an existing destination file, which is what lets OVERRIDE
	 * overwrite.
	 */
	private void saveSP(File srcFile, File destFile) throws IOException {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		FileUtils.copyFile(srcFile, destFile);
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
	}

	/**
	 * Used for the asset stream in doExport, where there is no source File to compare the result
	 * against.
	 */
	private void saveSP(InputStream in, File destFile) throws IOException {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		FileUtils.copyInputStreamToFile(in, destFile);
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
	}

	private boolean compareFile(File file1, File file2) throws IOException, URISyntaxException {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		// Compares byte contents with Commons IO, and two files that are both missing count as
		// equal.
		boolean retVal = FileUtils.contentEquals(file1, file2);
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace(), "retVal = " + retVal);
		return retVal;
	}

	private void sendBroadcastResult(Context context, String action, String path, int resultCode) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		// ※パッケージ署名検証用 ここから //////////////////////////////////////
		if ( !SigPerm.test(context, SIGNATURE_PERMISSION_ANOTHER, myCertHash(context)) ) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			return;
		}
		// ここまで: ※パッケージ署名検証用 //////////////////////////////////////

		Intent intent = new Intent(ACTION_RECEIVER);
		intent.putExtra(ACTION_KEY, action);
		intent.putExtra(SECURITY_PROFILE_KEY, path);
		intent.putExtra(RESULT_KEY, resultCode);
		// The receiver permission (signature level) limits the result to apps signed as this one, the settings app among them.
		context.sendBroadcast(intent, SIGNATURE_PERMISSION_RECEIVER);		// ※パッケージ署名検証用
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
	}
	
	/**
	 * Variant without RESULT_CODE, used only by checkOverride to send the OVERRIDE notice for an
	 * existing destination.
	 */
	private void sendBroadcastResult(Context context, String action, String path) {
		SdeCmnLogTrace.dIn(new Throwable().getStackTrace());
		// ※パッケージ署名検証用 ここから //////////////////////////////////////
		if ( !SigPerm.test(context, SIGNATURE_PERMISSION_ANOTHER, myCertHash(context)) ) {
			SdeCmnLogTrace.d(new Throwable().getStackTrace());
			return;
		}
		// ここまで: ※パッケージ署名検証用 //////////////////////////////////////

		Intent intent = new Intent(ACTION_RECEIVER);
		intent.putExtra(ACTION_KEY, action);
		intent.putExtra(SECURITY_PROFILE_KEY, path);
		context.sendBroadcast(intent, SIGNATURE_PERMISSION_RECEIVER);		// ※パッケージ署名検証用
		SdeCmnLogTrace.dOut(new Throwable().getStackTrace());
	}

}
