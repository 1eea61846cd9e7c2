package com.zenlabex.jp.sbrowser4android.common;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.ui.SdeUiSharedData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Scanner;

/**
 * <pre>
 * Launch control class.
 * </pre>
 *
 */
public class SdeCmnLaunchMonitor {

	/**
	 * DisableLaunchReason
	 */
	public static enum DisableLaunchReason {
		/** msg reason usb debug */
		MSG_REASON_USB_DEBUG(R.string.msg_reason_usb_debug),
		/** msg reason mount external storage */
		MSG_REASON_MOUNT_EXTERNAL_STORAGE(R.string.msg_reason_mount_external_storage),
		/** msg reason safe mode */
		MSG_REASON_SAFE_MODE(R.string.msg_reason_safe_mode),
		/** msg reason usb device connected */
		MSG_REASON_USB_DEVICE_CONNECTED(R.string.msg_reason_usb_connected),
		/** msg reason no launch essentialprocess */
		MSG_REASON_NO_LAUNCH_ESSENTIALPROCESS(R.string.msg_reason_no_launch_essentialprocess),
		/** msg reason screenoff timeout */
		MSG_REASON_SCREENOFF_TIMEOUT(R.string.msg_reason_screenoff_timeout),
		/** msg reason usb device connecting */
		MSG_REASON_USB_DEVICE_CONNECTING(R.string.msg_reason_usb_connecting),
		/** msg reason accept boot completed */
		MSG_REASON_ACCEPT_BOOT_COMPLETED(R.string.msg_reason_boot_completed),
		/** msg other */
		MSG_REASON_OTHER(R.string.msg_reason_other),
		/**
		 * The semicolon ends the constant list so the field and constructor can follow.
		 */
		;
		/** value */
		private int value;
		/**
		 * DisableLaunchReason
		 * @param value
		 */
		private DisableLaunchReason(int value) {
			this.value = value;
		}
		/**
		 * to able to use as a resource ID.
		 * @return String resource ID
		 */
		public int toStringResId() {
			return value;
		}
	};

	/** log tag */
	private static final String TAG = "SdeCmnLaunchMonitor";
	/** disableLaunchReason */
	private DisableLaunchReason disableReason_;
	/** Context */
	private Context context_;
	/** 外部ストレージのパス(LT-TLA用) */
	public static final String EXTERNAL_SDCARD_PATH = "/mnt/ext_sdcard";
	/** 外部ストレージのパス(その他の機種用) */
	public static final String EXTERNAL_SDCARD_PATH2 = "/storage/sdcard1";
	/** 外部ストレージのパス(Sony Tablet S用) */
	public static final String EXTERNAL_SDCARD_PATH3 = "/mnt/sdcard2";
	/** 外部ストレージのパス(N-06D用) */
	public static final String EXTERNAL_SDCARD_PATH4 = "/mnt/sdcard/external_sd";
	/** PRODUCT_MODEL */
	public static final String PRODUCT_MODEL = "LT-TLA";
	/** PRODUCT_MODEL3 */
	public static final String PRODUCT_MODEL3 = "Sony Tablet S";
	/** PRODUCT_MODEL4 */
	public static final String PRODUCT_MODEL4 = "N-06D";

	/**
	 * Constructor
	 * @param context
	 */
	public SdeCmnLaunchMonitor(Context context) {
		context_ = context;
	}

	/**
	 * <pre>
	 * 起動条件判定
	 * </pre>
	 * @param closeFactor
	 * @param flags
	 * @param pkgName
	 * @return
	 */
	public boolean isEnableLaunch(int closeFactor, int flags, String pkgName) {
		SdeCmnLogTrace.d(TAG, "isEnableLaunch#IN");
		boolean retVal = true;
		// Launch is refused only when the boot-completed property is missing, empty or reads as 0.
		if (!acceptBootCompleted()) {
			SdeCmnLogTrace.d(TAG, "isEnableLaunch#OUT return acceptBootCompleted() false");
			// disableReason_ is only written on refusal and never cleared. After a true result it
			// may still hold an earlier reason, or null if nothing was ever refused.
			disableReason_ = DisableLaunchReason.MSG_REASON_ACCEPT_BOOT_COMPLETED;
			retVal = false;
		}
		SdeCmnLogTrace.d(TAG, "isEnableLaunch#OUT");
		return retVal;
	}

	/**
	 * <pre>
	 * スクリーンオフからの復帰起動禁止判定
	 * </pre>
	 * @param closeFactor
	 * @param pkgName
	 * @return
	 */
	public boolean isEnableLaunch(int closeFactor, String pkgName) {
		SdeCmnLogTrace.d(TAG, "isEnableLaunch#IN");
		boolean retVal = true;

		// A closeFactor of 0 skips the check entirely. Any other value refuses launch while ADB is
		// enabled.
		if (closeFactor != 0) {
			if (isUsbDebugMode()) {
				SdeCmnLogTrace.d(TAG, "isEnableLaunch#OUT return isUsbDebugMode() false");
				disableReason_ = DisableLaunchReason.MSG_REASON_USB_DEBUG;
				retVal = false;
			}
		}

		SdeCmnLogTrace.d(TAG, "isEnableLaunch#OUT");
		return retVal;
	}

	/**
	 * <pre>
	 * 起動不能になる要因を取得する
	 * </pre>
	 * @return
	 */
	public DisableLaunchReason getDisableLaunchReason() {
		return disableReason_;
	}

	/**
	 * <pre>
	 * USBデバッグモード判定。
	 * </pre>
	 * @return
	 */
	public boolean isUsbDebugMode() {
		SdeCmnLogTrace.d(TAG, "isUsbDebugMode#IN");
		boolean retVal = false;

		ContentResolver cr = context_.getContentResolver();
		// A missing setting defaults to 0. Only the exact value 1 counts as debug mode.
		if (Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1){
			retVal = true;
		}

		SdeCmnLogTrace.d(TAG, "isUsbDebugMode#OUT retVal : " + retVal);
		return retVal;
	}

	/**
	 * <pre>
	 * SDCardマウント判定処理
	 * </pre>
	 * @return true ： マウント状態
	 *             false： アンマウント状態
	 */
	public boolean isMoundSDCard() {
		SdeCmnLogTrace.d(TAG, "isMoundSDCard#IN");

		// Every branch below overwrites this, and unrecognised models fall to
		// EXTERNAL_SDCARD_PATH2.
		String dir_path = EXTERNAL_SDCARD_PATH;

		if (Build.MODEL.equals(PRODUCT_MODEL)) {
			// LT-TLA用
			dir_path = EXTERNAL_SDCARD_PATH;
		} else if (Build.MODEL.equals(PRODUCT_MODEL3)) {
			// Sony Tablet S用
			dir_path = EXTERNAL_SDCARD_PATH3;
		} else if (Build.MODEL.equals(PRODUCT_MODEL4)) {
			// N-06D用
			dir_path = EXTERNAL_SDCARD_PATH4;
		} else {
			// その他の機種用
			dir_path = EXTERNAL_SDCARD_PATH2;
		}

		boolean result = isMounted(dir_path);

		SdeCmnLogTrace.d(TAG, "isMoundSDCard#OUT return : " + result);
		return result;
	}

	/**
	 * <pre>
	 * マウントされているストレージ確認処理
	 * </pre>
	 * @param path
	 * @return
	 */
	private boolean isMounted(String path) {
		final Scanner scanner;
		final File mountFile = new File("/proc/mounts");
		try {
			scanner = new Scanner(new FileInputStream(mountFile));
			try {
				while (scanner.hasNextLine()) {
					final String line = scanner.nextLine();
					// This is a plain substring test on each line. A mount point that merely
					// contains the path also matches, e.g. "/mnt/sdcard2x" for "/mnt/sdcard2".
					if (line.contains(path)) {
						return true;
					}
				}
				return false;
			} finally {
				scanner.close();
			}
		} catch (FileNotFoundException e) {
			// An unreadable /proc/mounts reaches the caller as an unchecked exception, not as
			// false.
			throw new RuntimeException(e);
		}
	}

	/**
	 * <pre>
	 * USB接続状態であるかの問い合わせ。
	 * </pre>
	 * @return true:USB接続完了済 false:USB接続完了未済
	 */
	private boolean isUSBConnecting() {
		SdeCmnLogTrace.d(TAG, "isUSBConnecting#IN");
		boolean result = SdeUiSharedData.getUsbConnectState(context_);
		SdeCmnLogTrace.d(TAG, "isUSBConnecting#OUT return : " + result);
		return result;
	}

	/**
	 * <pre>
	 * ブートプロセスの完了問い合わせ機能
	 * </pre>
	 * @return true:ブート完了済 false:ブート完了未済
	 */
	private boolean acceptBootCompleted() {
		SdeCmnLogTrace.d(TAG, "acceptBootCompleted#IN");
		// ブートプロセスの完了を引き出す為のコマンド
		final String GETPROP_CMD = "getprop sys.boot_completed";
		// コマンド結果格納用
		StringBuilder cmdReturn = new StringBuilder();

		try {
			Process process = Runtime.getRuntime().exec(GETPROP_CMD);

			// The process is waited on before its output is read. The output is then read and the
			// process destroyed in the finally block.
			process.waitFor();

			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));) {

				String line;
				while ((line = bufferedReader.readLine()) != null) {
					cmdReturn.append(line);
				}

			} finally {
				process.destroy();
			}
		} catch (InterruptedException e) {
			// Restoring the interrupt flag lets callers still see the interruption. The method
			// then falls through with whatever output was collected.
			Thread.currentThread().interrupt();
			SdeCmnLogTrace.e(TAG, "acceptBootCompleted# InterruptedException", e);
		} catch (Exception e) {
			SdeCmnLogTrace.e(TAG, "acceptBootCompleted# Exception", e);
		}
		SdeCmnLogTrace.d(TAG, "cmdreturn = " + cmdReturn);
		SdeCmnLogTrace.d(TAG, "acceptBootCompleted#OUT");
		// Empty output means not booted; "1" gives true and "0" gives false. readLine drops line
		// ends, so several lines concatenate, e.g. "1" and "1" give "11". Non-numeric text throws
		// NumberFormatException here, outside the try.
		return !(cmdReturn.length() == 0) && Integer.parseInt(cmdReturn.toString()) != 0;
	}

}
