/*
 * Enforces a block-list policy read from the "blockList" shared preferences. When copy-paste is
 * disabled it clears the clipboard, and it can register a screen-capture receiver. When blocking
 * is enabled it runs in the foreground with a polling thread. Every 100 ms that thread reloads the
 * policy if the static update flag is set, checks the most recent foreground package against the
 * blocked names, and passes the collected bad PIDs and that result to a listener. The policy and
 * PID lists are static, so setUpdateFlag and setUpdateBadProcNameList work without an instance,
 * and launchObserveService starts the service only when it is not already running.
 */
package com.zenlabex.jp.sbrowser4android.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenlabex.jp.sbrowser4android.R;
import com.zenlabex.jp.sbrowser4android.appblock.SdeActivityStartingHandler;
import com.zenlabex.jp.sbrowser4android.appblock.SdeActivityStartingListener;
import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;
import com.zenlabex.jp.sbrowser4android.data.SdeDataApplication;
import com.zenlabex.jp.sbrowser4android.pub.control.SdeCntlTopActivityPub;
import com.zenlabex.jp.sbrowser4android.receiver.SdeReceiverManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdeObserveService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    private static final int FILTER_LENGTH = 15;

    /**
     * Static, so a new start can reach and interrupt the thread left by an earlier one; at most
     * one monitor loop is meant to stay alive.
     */
    private static Thread mThread;
    /**
     * Synchronized list; multi-step updates also lock on it so the adds and removes happen as one
     * unit.
     */
    private static final List<Integer> pidList               = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * PIDs whose process matched a blocked name; the monitor thread passes this same list object
     * to the listener.
     */
    private static final List<Integer> badPidList            = new ArrayList<Integer>();
    /**
     * Blocked package or process names, replaced as a whole by setUpdateBadProcNameList.
     */
    private static final List<String>  badProcessNameList   = new ArrayList<String>();
    /**
     * Chooses /proc/timer_list as the PID source; it is switched off for good once a line there
     * fails to parse, after which /proc is listed instead.
     */
    private static boolean  TIMER_LIST_ENABLE               = true;
    /**
     * Set by onCreate and setUpdateFlag, and cleared at the end of updateForSecProfileUpdating;
     * while it is set, the monitor thread reloads the policy on its next poll.
     */
    private static boolean  SECURITY_UPDATED                = true;
    private static boolean  APP_BLOCK_ENABLE_FLAG           = false;
    private static boolean  COPY_PASTE_DISABLE_FLAG         = false;
    private static int      CLIPBOARD_MONITOR               = 0;
    private static boolean  SCREEN_SHOT_CAPTURE_OBSERVER    = false;
    /**
     * Id of the ongoing notification passed to startForeground.
     */
    private static int      SERVICE_NOTIFY_ID               = 2;
    private SharedPreferences sharedPreferences;

    private NotificationManager mNM;

    private static final String TAG = "SdeObserveService";
    private static final String TIMER_LIST = "/proc/timer_list";
    private static final String WAKEUP_VALUE = "hrtimer_wakeup";
    private static final String COMM_FORMAT = "/proc/%d/comm";

    private ClipboardManager clipboardManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        SdeCmnLogTrace.i(TAG, "onCreate");
        if(mNM == null) {
            mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Starting with the flag set makes the first monitor poll load the policy.
        SECURITY_UPDATED = true;

        TIMER_LIST_ENABLE = true;
        // Stays false until onStartCommand reads "blockEnable" from preferences.
        APP_BLOCK_ENABLE_FLAG = false;
        CLIPBOARD_MONITOR = getPref().getInt("clipboardMonitor", 0);
        SCREEN_SHOT_CAPTURE_OBSERVER = false;

        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(this);
        // onPrimaryClipChanged clears the clipboard through this field.
        clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    public void onDestroy()  {
        if (mThread != null) {
            // The loop checks isInterrupted and also exits when sleep throws InterruptedException,
            // so interrupting stops it within one poll.
            mThread.interrupt();
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Unregisters so the clipboard service stops calling back into this destroyed instance.
        clipboardManager.removePrimaryClipChangedListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdeCmnLogTrace.d(TAG, "onStartCommand #IN");
        // Reload the preferences first so the two flags checked below hold current values.
        updateForSecProfileUpdating();
        // With nothing to observe, the system need not recreate the service after killing it.
        int ret = Service.START_NOT_STICKY;
        if( true == SCREEN_SHOT_CAPTURE_OBSERVER ) {
            SdeCmnLogTrace.d(TAG, "observe screen capture enable ");
            SdeReceiverManager.RegistSdeCmnScreenCapture(this.getBaseContext());
            ret = Service.START_STICKY;
        }
        // Blocking needs the foreground notification and the monitor thread, and the service is
        // made sticky so the system restarts it.
        if (APP_BLOCK_ENABLE_FLAG){
            SdeCmnLogTrace.i(TAG, "startMonitorThread");
            handleCommand();
            ret = Service.START_STICKY;
        }
        SdeCmnLogTrace.d(TAG, "onStartCommand #OUT ret = "+ret);
        return ret;
    }

    private void handleCommand () {
        SdeCmnLogTrace.d(TAG, "Notify start");

        // Balloon Settings
        int flag = 0;
        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // added there; older versions use 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        } else {
            flag = 0;
        }
        Intent activityIntent = new Intent(this, SdeCntlTopActivityPub.class);
        PendingIntent.getActivity(this,
                0, activityIntent, flag);

        String name = getResources().getString(R.string.app_name);
        String channelId = "com.zenlabex.jp.sbrowser4android";
        // IMPORTANCE_NONE keeps the channel's notifications out of the shade while the ongoing one
        // still satisfies startForeground.
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_NONE);
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Calling this again with the same channel id on each start keeps the existing channel
        // instead of making a duplicate.
        notificationManager.createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_labor_saving)
                .setContentTitle(getResources().getString(R.string.app_name))
                .build();

        // A service started on Android 8 and later must call startForeground soon after starting,
        // before the long-running thread begins.
        startForeground(SERVICE_NOTIFY_ID, notification);

        startMonitorThread();
    }


    private void startMonitorThread() {
        // Each start builds a fresh listener bound to this service instance, and the new thread
        // receives it.
        SdeActivityStartingListener listener = new SdeActivityStartingHandler(this);

        SdeCmnLogTrace.i(TAG, "startMonitorThread");

        // The old thread leaves its loop on its next sleep, so two loops never keep polling side
        // by side.
        if (mThread != null) {
            mThread.interrupt();
        }

        mThread = new MonitorlogThread(listener);
        mThread.start();
    }

    private class MonitorlogThread extends Thread{

        SdeActivityStartingListener     mListener;
        /**
         * Nullable; Boolean.TRUE.equals below treats null as false.
         */
        Boolean                         badProc = null;

        public MonitorlogThread(SdeActivityStartingListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            SdeCmnLogTrace.d(TAG, "MonitorlogThread:run");

            while (!isInterrupted()) {
                try {
                    // Interval polling process for event detection
                    Thread.sleep(100);
                    SdeCmnLogTrace.d(TAG, "MonitorlogThread:running");

                    // Reloading here runs the preference reads and ps calls on this background
                    // thread, not the main thread.
                    if (SECURITY_UPDATED) {
                        updateForSecProfileUpdating();
                    }

                    badProc = isBadTopActivity();

                    // The listener is called only when something needs blocking. For example, with
                    // badPidList empty and the top package blocked, the call is
                    // onActivityStarting(empty list, true).
                    if (mListener != null
                            && (badPidList.size() != 0 || Boolean.TRUE.equals(this.badProc))) {

                        mListener.onActivityStarting(badPidList, Boolean.TRUE.equals(this.badProc));
                    }
                } catch (InterruptedException e) {
                    SdeCmnLogTrace.e(TAG, e.getMessage());
                    // Restores the interrupt status that the caught exception cleared before
                    // leaving the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Gathers MOVE_TO_FOREGROUND packages from usage events between 10 s before and 10 s after
     * now. Events arrive in time order, so only the last one, the newest foreground app, is
     * compared by exact name. If A and then B came forward, only B is checked. No foreground event
     * in the window gives false.
     */
    private boolean isBadTopActivity() {
        long time = System.currentTimeMillis();
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        UsageEvents events = usageStatsManager.queryEvents(time - 10*1000, time + 10*1000);

        List<String> procList = new ArrayList<String>();
        UsageEvents.Event event = null;
        while (events.hasNextEvent()) {
            event = new UsageEvents.Event();
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                procList.add(event.getPackageName());
            }
        }
        if (procList.size() != 0) {
            // The joined string is built only for the debug log.
            String procsStr = "";
            for (String proc: procList){
                procsStr += proc+", ";
            }
            SdeCmnLogTrace.d(TAG, "proc list : "+procsStr);
            return badProcessNameList.contains(procList.get(procList.size() - 1));
        }
        return false;
    }
    /**
     * Only the sizes are compared. If one process ends and another starts between calls, the
     * counts match and nothing is updated.
     */
    private boolean getProcessList() {
        boolean isChanged = false;
        List<Integer> actProcessList;
        actProcessList = getActedProcessList();
        if(actProcessList.size() != pidList.size()) {
            // On the first fill, every PID is copied and scanned for blocked names; after that
            // only the differences are applied.
            if(pidList.size() == 0) {
                synchronized (pidList) {
                    setPidList(actProcessList);
                    updateBadPidList(pidList, badProcessNameList);
                }
            }else {
                updatePidList(actProcessList);
            }
            isChanged = true;
        }

        return isChanged;
    }

    private void setPidList(List<Integer> actProcessList){
        for(Integer pid : actProcessList) {
            pidList.add(pid);
        }
    }
    /**
     * Diffs the stored PIDs against the active ones. For pidList [1,2,3] and active [2,3,4], PID 4
     * is added and scanned, and PID 1 is removed from both lists.
     */
    private void updatePidList (List<Integer> actProcessList) {
        List<Integer> toAddList = getNoExistList(pidList, actProcessList);
        List<Integer> toDeleteList = getNoExistList(actProcessList, pidList);
        synchronized (pidList){
            for(Integer pid : toAddList) {
                pidList.add(pid);
            }
            updateBadPidList(toAddList, badProcessNameList);
            for(Integer pid : toDeleteList) {
                // pid is an Integer, so remove(Object) deletes by value, not by index.
                pidList.remove(pid);
                badPidList.remove(pid);
            }
        }
    }

    /**
     * Returns the entries of comparedList missing from baseList, in comparedList order. Hashing
     * the base list keeps this linear rather than quadratic.
     */
    private List<Integer> getNoExistList(List<Integer> baseList, List<Integer> comparedList) {
        List<Integer> ret = new ArrayList<Integer>();
        Map<Integer, Integer> tmpList = new HashMap<Integer, Integer>();
        for(Integer pid : baseList) {
            tmpList.put(pid, 0);
        }
        for (Integer pid: comparedList) {
            if (!tmpList.containsKey(pid)) {
                ret.add(pid);
            }
        }
        return ret;
    }

    /**
     * Reads /proc/<pid>/comm and adds the PID when a blocked name contains that text. The match
     * runs that way round because the kernel cuts comm names to 15 characters, so the short comm
     * is found inside the longer package name.
     */
    private void updateBadPidList( List<Integer> badListCandidate,  List<String> blocklist) {
        String procStat = "";
        for (Integer pid : badListCandidate) {
            File file = new File(String.format(COMM_FORMAT, pid));

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                // Reset for each PID so one process's name does not carry into the next.
                procStat = "";
                String line;
                while ((line = br.readLine()) != null) {
                    procStat += line.trim();
                }

            } catch (IOException e) {
                SdeCmnLogTrace.e(TAG, "updateBadPidList# Exception stat file, read failed", e);
            }

            for (String badProcName : blocklist) {
                if (badProcName.contains(procStat)) {
                    badPidList.add(pid);
                }
            }
        }
    }

    /**
     * Collects live PIDs. With the timer list enabled, it takes the text after the last '/' on
     * each hrtimer_wakeup line, and a map removes duplicates. Otherwise it lists the numeric
     * entries under /proc. On an IOException it returns whatever it collected before the error,
     * possibly nothing.
     */
    private List<Integer> getActedProcessList () {
        Map<Integer, Integer> tmpList = new HashMap<Integer, Integer>();
        List<Integer> actList = new ArrayList<Integer>();
        if (TIMER_LIST_ENABLE) {
            File file = new File(TIMER_LIST);
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains(WAKEUP_VALUE)) {
                        int ind = line.lastIndexOf("/");
                        int pid = Integer.parseInt(line.substring(ind+1));
                        if (!tmpList.containsKey(pid)) {
                            tmpList.put(pid, 0);
                        }
                    }
                }
            } catch (NumberFormatException e) {
                SdeCmnLogTrace.e(TAG, "getActedProcessList# NumberFormatException", e);
                // Disabling the flag before recursing means the second call takes the /proc
                // branch, so the recursion goes only one level deep.
                TIMER_LIST_ENABLE = false;
                return getActedProcessList();
            } catch (IOException e) {
                SdeCmnLogTrace.e(TAG, e.getMessage());
            }
            // The order follows the HashMap key set, which is not defined.
            for (Integer pid : tmpList.keySet()) {
                actList.add(pid);
            }
        } else {
            File dir = new File("/proc/");
            FilenameFilter fileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    // \A and \z anchor the whole entry name, so only all-digit names such as
                    // "1234", the process directories, pass.
                    String patternDigit = "\\A[0-9]+\\z";
                    Pattern p = Pattern.compile(patternDigit);
                    Matcher m = p.matcher(name);
                    if(m.find()){
                        return true;
                    }
                    return false;
                }
            };
            String[] pids = dir.list(fileNameFilter);
            // list returns null when /proc cannot be read, and then the result is an empty list.
            if(pids != null){
                for(String pid : pids){
                    actList.add(Integer.parseInt(pid));
                }
            }
        }

        return actList;
    }

    /**
     * Always returns true; the real work is refreshing badPidList from ps output.
     */
    private boolean getProcessListByPs() {

        updateBadPidListByPs(badProcessNameList);

        return true;
    }


    private void updateBadPidListByPs( List<String> blocklist) {
        // Walks backwards so removing an entry never shifts indices that are still to be visited.
        for(int i = badPidList.size() - 1; i >= 0; i--) {
            int pid = badPidList.get(i);
            String[] procPs = getProcessArrayResult(pid);
            // A PID whose ps query yields fewer than 8 fields, for example an empty result that
            // splits into one empty string, counts as exited and is dropped.
            if(procPs.length < 8){
                badPidList.remove( (Integer)pid);
            }
        }

        for (String badProcName : blocklist) {
            String[] procPs = getProcessArrayResult(badProcName);
            if(procPs.length != 0){
                // Each ps row has 9 fields, PID second and process name last; rows are joined with no
                // separator (the name runs into the next row's user), so a row starts every 8 fields
                for (int i = 1; i < procPs.length - 7; i += 8) {
                    if(procPs[i + 7].indexOf(badProcName, 0) != -1){
                        try {
                            int pid = Integer.parseInt(procPs[i]);
                            // The contains check stops repeated scans from adding the same PID
                            // twice.
                            if(!badPidList.contains(pid)) {
                                badPidList.add(pid);
                            }
                        }catch (NumberFormatException e) {
                            SdeCmnLogTrace.e(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }


    private String[] getProcessArrayResult(int pid) {
        // Converts the PID to digits so the numeric branch runs "ps <pid>".
        return getProcessArrayResult(String.valueOf(pid));
    }

    /**
     * Runs "ps <pid>" for an all-digit argument and plain "ps" otherwise. It keeps only the output
     * lines that contain the argument, joins them with no separator, collapses whitespace to
     * single spaces and splits on spaces. Any exception leaves an empty array.
     */
    private String[] getProcessArrayResult(String procInfo){
        String[] splitted=new String[0];
        ProcessBuilder processBuilder = new ProcessBuilder();
        StringBuffer stdout = new StringBuffer();
        if(Pattern.compile("^[0-9]*$").matcher(procInfo).matches()){
            processBuilder = new ProcessBuilder("ps", procInfo);
        } else {
            processBuilder = new ProcessBuilder("ps");
        }
        Process process = null;
        try {
            process = processBuilder.start();

            // 結果取得
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                stdout.setLength(0);
                String line;
                while ((line = br.readLine()) != null) {
                    if(line.contains(procInfo)){
                        stdout.append(line);
                    }
                }
                Pattern pattern = Pattern.compile("\\s+");
                Matcher m = pattern.matcher(stdout);
                String stdoutString = m.replaceAll(" ");
                String[] delim = {"\\s"};
                // Empty output splits into a single empty string, giving length 1.
                splitted = stdoutString.split(delim[0]);
            }
        } catch (Exception e) {
            SdeCmnLogTrace.w(TAG, "getProcessArrayResult# Exception", e);
            SdeCmnLogTrace.e(TAG, "getProcessArrayResult# Exception", e);
        } finally {
            if (process != null) {
                // Destroying in finally ends the child ps process even when reading threw.
                process.destroy();
            }
        }
        return splitted;
    }

    // セキュリティプロファイル更新要求の処理
    private void updateForSecProfileUpdating() {
        // The set from getStringSet is copied into a list rather than used directly, since the
        // returned set must not be modified.
        Set<String> blockAppPkg = getPref().getStringSet("blockList", new HashSet<String>());
        List<String> blockAppPkgList = new ArrayList<String>();
        blockAppPkgList.addAll(blockAppPkg);
        // The names are replaced before the ps scan below, so that scan uses the new list.
        setUpdateBadProcNameList(blockAppPkgList);

        APP_BLOCK_ENABLE_FLAG = getPref().getBoolean("blockEnable", false);
        //----------------------------------------------------
        // コピペ抑止 On/Off 取得
        //----------------------------------------------------
        COPY_PASTE_DISABLE_FLAG = getPref().getBoolean( "copyPasteDisable", false );
        int sclevel = getPref().getInt( "screenCaptureObserver", 0 );
        // Only level 1 enables the observer; other levels leave the current value unchanged.
        if( 1 == sclevel ) {
            SCREEN_SHOT_CAPTURE_OBSERVER = true;
        }

        CLIPBOARD_MONITOR = getPref().getInt( "clipboardMonitor", 0 );

        // Refreshes badPidList against the names just loaded.
        getProcessListByPs();

        // Cleared last, after every setting and the PID scan are done.
        SECURITY_UPDATED = false;
    }

    /**
     * Returns the cached field when set. Otherwise it looks up the "blockList" preferences each
     * time, which Android serves from its own per-name cache.
     */
    private SharedPreferences getPref() {
        if(sharedPreferences == null) {
            return getSharedPreferences( "blockList" , Context.MODE_PRIVATE);
        }else {
            return sharedPreferences;
        }
    }

    /**
     * Replaces all names at once, so names from earlier calls do not remain, and an empty list
     * blocks nothing. The monitor thread sees the new names on its next poll.
     */
    public static void setUpdateBadProcNameList(List<String> blockAppAction) {
        badProcessNameList.clear();
        for (String appName : blockAppAction) {
            badProcessNameList.add(appName);
        }
    }

    @Override
    public void onPrimaryClipChanged() {
        SdeCmnLogTrace.d(TAG, "onPrimaryClipChanged#IN");

        // The clipboard is cleared only on Android 10 (Q) and later; on older versions a disabled
        // copy-paste leaves the clip in place.
        if (COPY_PASTE_DISABLE_FLAG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Clear data from Clipboard
            clipboardManager.clearPrimaryClip();
        }
    }

    public static void setUpdateFlag() {
        // Only raises the flag. A running monitor thread reloads the policy within about one 100
        // ms poll.
        SECURITY_UPDATED = true;
    }

    /**
     * Launch observation service
     */
    public static void launchObserveService(){
        // The check runs on a throwaway HandlerThread instead of the caller's thread. It looks for
        // this class among running services and starts it only if it is absent, so a running
        // instance gets no extra start command.
        HandlerThread threadother = new HandlerThread("other");
        threadother.start();
        Handler handler = new Handler(threadother.getLooper());
        handler.post(new Runnable() {
            public void run() {
                Context context = SdeDataApplication.getContext();
                ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                Iterator<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE).iterator();


                SdeCmnLogTrace.d(TAG, "SerchServiceName" +SdeObserveService.class.getName());
                boolean isExist = false;
                while(serviceList.hasNext()) {
                    ActivityManager.RunningServiceInfo rsiObj = serviceList.next();
                    SdeCmnLogTrace.d(TAG, "WarkingServiceName" +rsiObj.service.getClassName());

                    if(rsiObj.service.getClassName().equals(SdeObserveService.class.getName())) {
                        isExist = true;
                        break;
                    }
                }
                if(!isExist) {
                    SdeCmnLogTrace.d(TAG, "not Service Started");
                    context.startService(new Intent(context, SdeObserveService.class));
                }
                // quitSafely ends the looper after this runnable finishes, so the helper thread
                // does not linger.
                threadother.quitSafely();
            }
        });
    }
}
