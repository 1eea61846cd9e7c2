/*
 * Collects a snapshot of device state (battery, memory, storage, CPU load, radio and location
 * switches, ringer and airplane mode, OS version) into one shared map. It then hands the map to
 * setInfoToJavascript as a single brace-wrapped string of key:'value' pairs. getDeviceInfo runs
 * every probe on the calling thread. The battery probe instead registers a broadcast receiver
 * whose reading comes back later through a Handler. Two flags gate saveInfoToArray, so the string
 * is built only when both the synchronous probes and the battery callback are done, whichever
 * finishes last.
 */
package com.zenlabex.jp.sbrowser4android.pub.sys;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.sys.SdeSysResourceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Set;

public class SdeSysResourceInfoPub extends SdeSysResourceInfo {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Set only by the battery Handler, once the first battery broadcast has been turned into a
	 * message.
	 */
	private boolean flagBatteryFinish = false;
	/**
	 * Set by getDeviceInfo after every synchronous probe has written its keys.
	 */
	private boolean flagOtherFinish = false;
	/**
	 * Keys become the field names in the string sent to JavaScript; values are Long, Integer or
	 * String. The map is set to null once the string has been delivered.
	 */
	private HashMap<String, Object> mresult = new HashMap<String, Object>();

	public void getDeviceInfo(){
		SdeCmnLogTrace.d(TAG, "getDeviceInfo#IN");


					// The battery probe goes first because its result arrives asynchronously; the
					// other probes run while the broadcast is pending.
					getBatteryInfo();
					getPhysicalMemTotal();
					getPhysicalMemAvailable();
					getStorage();
					getCpuUsage();
					getMobileStatus();
					getWifiStatus();
					getSsid();
					getOskind();
					getOsver();
					getBluetoothStatus();
					getGpsLocationStatus();
					getNetworkLocationStatus();
					getRingerModeStatus();
					getFlightModeStatus();
					getExternalStorageInfo();
					// Both the flag and the call are needed: if the battery message already
					// arrived, this call builds the string; otherwise it only logs NotReady and
					// the Handler's later call completes it.
					flagOtherFinish = true;
					saveInfoToArray();
		SdeCmnLogTrace.d(TAG, "getDeviceInfo#OUT");
	}

	/**
	 * Iteration follows HashMap order, not probe order. Each value is added via toString without
	 * escaping, so a map {cpuusage=12, ssid=home} yields {cpuusage:'12',ssid:'home'}. An empty map
	 * yields {}.
	 */
	protected void saveInfoToArray(){
		SdeCmnLogTrace.d(TAG, "saveInfoToJason#IN");
		if(flagOtherFinish && flagBatteryFinish){
			StringBuilder builder = new StringBuilder("{");
			Set<String> set = mresult.keySet();
			for(String key : set) {
				builder.append(key);
				builder.append(":");
				builder.append("'");
				builder.append(mresult.get(key).toString());
				builder.append("'");
				builder.append(",");
			}
			String result = builder.toString();
			// Every pair ends with a comma, so the last one is stripped before the closing brace.
			if(result.endsWith(",")) {
				result = result.substring(0, result.length() - 1);
			}
			result += "}";

			setInfoToJavascript(result);
			mresult = null;
		}else{
			SdeCmnLogTrace.d(TAG, "saveInfoToJason#NotReady:(" +
					flagOtherFinish + "-" + flagBatteryFinish + ")");
		}
		SdeCmnLogTrace.d(TAG, "saveInfoToJason#OUT");
	}

	private void getBatteryInfo(){
		SdeCmnLogTrace.d(TAG, "getBatteryInfo#IN");
		// The no-argument Handler binds to the calling thread's Looper, so getBatteryInfo must be
		// called on a thread that has one. arg1 carries the mapped status and arg2 the level.
		final Handler batteryhandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				SdeCmnLogTrace.d(TAG, "handleMessage#IN");
				flagBatteryFinish = true;
				mresult.put("batterystatus", message.arg1);
				mresult.put("batterylevel", message.arg2);
				saveInfoToArray();
				SdeCmnLogTrace.d(TAG, "handleMessage#OUT");
			}
		};
		BroadcastReceiver batteryReceiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SdeCmnLogTrace.d(TAG, "onReceive#IN");
				String action= intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					// Unregistering on the first ACTION_BATTERY_CHANGED means exactly one reading
					// is taken and the Handler fires once per registration.
					mContext.unregisterReceiver(this);
					// Missing extras default to 0. The level is the raw EXTRA_LEVEL and is not
					// divided by EXTRA_SCALE.
					int level= intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
					// Maps platform status to 1 for charging, 2 for discharging or not charging, 3
					// for full, and 0 for unknown or any other value.
					int batterystatus = 0;
					switch (status) {
					case BatteryManager.BATTERY_STATUS_CHARGING:
						batterystatus = 1;
						break;
					case BatteryManager.BATTERY_STATUS_DISCHARGING:
					case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
						batterystatus = 2;
						break;
					case BatteryManager.BATTERY_STATUS_FULL:
						batterystatus = 3;
						break;
					case BatteryManager.BATTERY_STATUS_UNKNOWN:
					default:
						batterystatus = 0;
						break;
					}
					Message message = new Message();
					message.arg1 = batterystatus;
					message.arg2 = level;
					batteryhandler.sendMessage(message);
				}
				SdeCmnLogTrace.d(TAG, "onReceive#OUT");
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mContext.registerReceiver(batteryReceiver,filter);
		SdeCmnLogTrace.d(TAG, "getBatteryInfo#OUT");
	}

	/**
	 * Reads the first line of /proc/meminfo. For example, "MemTotal:  3882428 kB" splits on
	 * whitespace into MemTotal:, 3882428 and kB. Token 1 is in kB, so the stored value is 3882428
	 * × 1024 = 3975606272 bytes. On IOException or an empty file, 0 is stored.
	 */
	private void getPhysicalMemTotal() {
		SdeCmnLogTrace.d(TAG, "getPhysicalMemTotal#IN");
		long physicalmemtotal = 0;
		try ( FileReader fileReader = new FileReader("/proc/meminfo");
			  BufferedReader reader = new BufferedReader(fileReader, 8192); ) {
			String firstLine= reader.readLine();
			if(firstLine != null) {
				String[] tokens= firstLine.split("\\s+");
				physicalmemtotal = Integer.valueOf(tokens[1]).intValue();
			} else {
				SdeCmnLogTrace.w(TAG, "getPhysicalMemTotal# str2 is null");
			}
		}  catch (IOException e){
			SdeCmnLogTrace.w(TAG, "getPhysicalMemTotal# IOException", e);
			SdeCmnLogTrace.d(TAG, "getPhysicalMemTotal# Failed");
		}

		mresult.put("physicalmemtotal", physicalmemtotal * 1024L);
		SdeCmnLogTrace.d(TAG, "getPhysicalMemTotal#OUT");
	}

	/**
	 * availMem is the byte count ActivityManager reports as available to the system.
	 */
	private void getPhysicalMemAvailable(){
		SdeCmnLogTrace.d(TAG, "getPhysicalMemAvailable#IN");
		ActivityManager am= (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo info_mem= new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info_mem);

		mresult.put("physicalmemavailable", info_mem.availMem);
		SdeCmnLogTrace.d(TAG, "getPhysicalMemAvailable#OUT");
	}

	/**
	 * Sizes the primary external storage directory as block count × block size. getBlockSize
	 * returns an int that is widened to long before multiplying, so large volumes do not overflow
	 * int.
	 */
	private void getExternalStorageInfo(){
		SdeCmnLogTrace.d(TAG, "getExternalStorageInfo#IN");

        long externalstoragetotal = 0;
        long externalstorageavailable = 0;

            File file = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long totalBlocks = stat.getBlockCount();
			externalstoragetotal = blockSize * totalBlocks;
			externalstorageavailable = availableBlocks * blockSize;
		mresult.put("externalstorageavailable", externalstorageavailable);
		mresult.put("externalstoragetotal", externalstoragetotal);
		SdeCmnLogTrace.d(TAG, "getExternalStorageInfo#OUT");
	}

	private void getCpuUsage(){
		SdeCmnLogTrace.d(TAG, "getCpuUsage#IN");
		// Samples the aggregate cpu line of /proc/stat twice, 10 ms apart
		try ( RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r"); ) {
			String load = reader.readLine();

			// The aggregate line starts with "cpu" followed by two spaces, so splitting on a
			// single space leaves toks[1] empty. toks[2..8] are user, nice, system, idle, iowait,
			// irq and softirq jiffies. The busy sum here excludes idle, toks[5].
			String[] toks = load.split(" ");

			long idle = Long.parseLong(toks[5]);
			long cpu  = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			Thread.sleep(10);

			reader.seek(0);
			load = reader.readLine();

			toks = load.split(" ");

			long idle2 = Long.parseLong(toks[5]);
			long cpu2  = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
					+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			// Busy delta as a percentage of total delta. For example, busy rising by 3 and idle by
			// 7 gives 100*3/10 = 30. If no jiffies elapse in the 10 ms, the long division by zero
			// throws ArithmeticException, and the generic catch stores 0.
			int cpuusage = (int)(100 * (cpu2 - cpu) / ((cpu2 + idle2) - (cpu + idle)));
			mresult.put("cpuusage", cpuusage);

		} catch (InterruptedException e) {
			// Restores the interrupt flag for callers. In this branch no cpuusage key is written
			// at all.
			Thread.currentThread().interrupt();
			SdeCmnLogTrace.e(TAG, "getCpuUsage# InterruptedException", e);
		} catch (Exception e) {
			SdeCmnLogTrace.w(TAG, "getCpuUsage# Exception", e);
			SdeCmnLogTrace.d(TAG, "getCpuUsage# Failed");
			mresult.put("cpuusage", 0);
		}
		SdeCmnLogTrace.d(TAG, "getCpuUsage#OUT");
	}

	/**
	 * Stores 1 only when mobile network info exists and is CONNECTED; otherwise it stores 0,
	 * including when the device reports no mobile network.
	 */
	private void getMobileStatus(){
		SdeCmnLogTrace.d(TAG, "getMobileStatus#IN");
		boolean status = false;
		ConnectivityManager cm= (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nw= cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(nw != null && nw.getState() == NetworkInfo.State.CONNECTED){
			status = true;
		}else{
			status = false;
		}
		int mobilestatus = status ? 1 : 0;
		mresult.put("mobilestatus", mobilestatus);
		SdeCmnLogTrace.d(TAG, "getMobileStatus#OUT");

	}

	/**
	 * Stores 0 when there is no Wi-Fi network info, 2 when it is available, and 1 when it exists
	 * but is unavailable. Available does not mean connected.
	 */
	private void getWifiStatus(){
		SdeCmnLogTrace.d(TAG, "getWifiStatus#IN");
		int wifistatus = 0;
		ConnectivityManager cm= (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(info == null)
			wifistatus = 0;
		else if(info.isAvailable())
			wifistatus = 2;
		else
			wifistatus = 1;
		mresult.put("wifistatus", wifistatus);
		SdeCmnLogTrace.d(TAG, "getWifiStatus#OUT");

	}

	/**
	 * The SSID string is stored exactly as WifiManager returns it.
	 */
	private void getSsid(){
		SdeCmnLogTrace.d(TAG, "getSsid#IN");
		WifiManager wm= (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info= wm.getConnectionInfo();
		mresult.put("ssid", info.getSSID());
		SdeCmnLogTrace.d(TAG, "getSsid#OUT");
	}

	private void getOsver(){
		SdeCmnLogTrace.d(TAG, "getOsver#IN");
		mresult.put("osver", Build.VERSION.RELEASE);
		SdeCmnLogTrace.d(TAG, "getOsver#OUT");
	}

	/**
	 * oskind holds the SDK (API level) string, while osver holds the release name.
	 */
	private void getOskind(){
		SdeCmnLogTrace.d(TAG, "getOskind#IN");
		mresult.put("oskind", Build.VERSION.SDK);
		SdeCmnLogTrace.d(TAG, "getOskind#OUT");
	}

	/**
	 * Stores 1 only when a default adapter exists and is enabled; a device without Bluetooth gives
	 * 0.
	 */
	private void getBluetoothStatus(){
		SdeCmnLogTrace.d(TAG, "getBluetoothStatus#IN");
		int bluetoothstatus = 0;
		BluetoothAdapter ba= BluetoothAdapter.getDefaultAdapter();
		if(	ba != null &&
			ba.isEnabled()){
			bluetoothstatus = 1;
		} else {
			bluetoothstatus = 0;
		}
		mresult.put("bluetoothstatus", bluetoothstatus);
		SdeCmnLogTrace.d(TAG, "getBluetoothStatus#OUT");

	}

	/**
	 * Stores 1 when the GPS provider is enabled, else 0.
	 */
	private void getGpsLocationStatus(){
		SdeCmnLogTrace.d(TAG, "getGpsLocationStatus#IN");
		int gpslocationstatus = 0;
		LocationManager lm= (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if(	lm != null &&
			lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			gpslocationstatus = 1;
		else
			gpslocationstatus = 0;

		mresult.put("gpslocationstatus", gpslocationstatus);
		SdeCmnLogTrace.d(TAG, "getGpsLocationStatus#OUT");

	}

	/**
	 * Same rule as the GPS probe, applied to the network location provider.
	 */
	private void getNetworkLocationStatus(){
		SdeCmnLogTrace.d(TAG, "getNetworkLocationStatus#IN");
		int networklocationstatus = 0;
		LocationManager lm= (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if(	lm != null &&
			lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			networklocationstatus = 1;
		else
			networklocationstatus = 0;

		mresult.put("networklocationstatus", networklocationstatus);
		SdeCmnLogTrace.d(TAG, "getNetworkLocationStatus#OUT");

	}

	/**
	 * Stores 0 for silent, 1 for vibrate and 2 for normal; any other mode also falls back to 0.
	 */
	private void getRingerModeStatus(){
		SdeCmnLogTrace.d(TAG, "getRingerModeStatus#IN");
		int ringermodestatus = 0;
		AudioManager am= (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		switch (mode) {
		case AudioManager.RINGER_MODE_SILENT:
			ringermodestatus = 0;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			ringermodestatus = 1;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			ringermodestatus = 2;
			break;
		default:
			ringermodestatus = 0;
			break;
		}
		mresult.put("ringermodestatus", ringermodestatus);
		SdeCmnLogTrace.d(TAG, "getRingerModeStatus#OUT");

	}

	/**
	 * Only the exact string "0" maps to 0; any other value maps to 1.
	 */
	private void getFlightModeStatus(){
		SdeCmnLogTrace.d(TAG, "getFlightModeStatus#IN");
		String airplaneMode = Settings.System.getString(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON);
		int flightmodestatus = 0;
		if(airplaneMode.equals("0")){
			flightmodestatus = 0;
		}else{
			flightmodestatus = 1;
		}
		mresult.put("flightmodestatus", flightmodestatus);
		SdeCmnLogTrace.d(TAG, "getFlightModeStatus#OUT");

	}

	/**
	 * Sizes the partition holding Environment.getRootDirectory in bytes, using the same block
	 * arithmetic as the external storage probe.
	 */
	private void getStorage(){
		SdeCmnLogTrace.d(TAG, "getStorage#IN");
		File root = Environment.getRootDirectory();
		StatFs stat = new StatFs(root.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();
		mresult.put("storagetotal", totalBlocks * blockSize);
		mresult.put("storageavailable", availableBlocks * blockSize);
		SdeCmnLogTrace.d(TAG, "getStorage#OUT");
	}

}
