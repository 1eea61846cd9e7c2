/*
 * Carries one log string as a Parcelable for handing to the log output thread. writeToParcel
 * writes the single string and the Parcel constructor reads it back, so both must keep the same
 * field order if fields are added.
 */
package com.zenlabex.jp.sbrowser4android.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @brief ログ出力スレッドへ渡すログ文字列
 */
public class LogMsg implements Parcelable {

    private String logString;

    public LogMsg() {
    }

    protected LogMsg(Parcel in) {
        logString = in.readString();
    }

    public void setLogString(String logString) {
        this.logString = logString;
    }

    public String getLogString() {
        return logString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(logString);
    }

    /**
     * CREATOR is how Parcel rebuilds a LogMsg, through the protected constructor.
     */
    public static final Creator<LogMsg> CREATOR = new Creator<LogMsg>() {
        @Override
        public LogMsg createFromParcel(Parcel in) {
            return new LogMsg(in);
        }

        @Override
        public LogMsg[] newArray(int size) {
            return new LogMsg[size];
        }
    };
}
