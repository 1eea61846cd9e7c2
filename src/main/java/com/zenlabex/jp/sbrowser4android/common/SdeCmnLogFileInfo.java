package com.zenlabex.jp.sbrowser4android.common;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * ログファイル情報を保持するクラス
 * </pre>
 */
public class SdeCmnLogFileInfo {
	/** 元ファイル */
	private File file;
	/** 名前 */
	private String fileName;
	/** ログファイル名 */
	private String logFileName;
	/** ベース名 */
	private String baseName;
	/** 拡張子 */
	private String extention;
	/** パス */
	private String path;
	/** サイズ */
	private long length;
	/** 最終更新日 */
	private long lastModified;
	/** ファイル名のプレフィックス部 */
	private String prefix;
	/** このログファイルに記録されている開始時間(10桁)*/
	private int startTimeSpan;
	/** このログファイルに記録されている終了時間(10桁)*/
	private int endTimeSpan;
	/** ログファイルのサフィックス部 */
	private int fileNumber;

	/**
	 * Constructor
	 * @param fileName
	 */
	public SdeCmnLogFileInfo(String fileName) {
		this.file = new File(fileName);
		this.fileName = this.file.getName();
		// Names under 26 characters keep every other field at null or 0. getLogFileName then
		// builds a string with "null" parts.
		if (this.fileName.length() < 26) { // ログ以外を削除しないように
			return;
		}
		this.logFileName = fileName;
		this.path = this.file.getParent();
		this.length = this.file.length();
		this.lastModified = this.file.lastModified();
		this.extention= getExtention(this.fileName);
		String baseName = getBaseName(this.fileName);
		this.baseName = baseName;
		// Example "app_1234567890-1234567899_3.log": fileNumber 3, start 1234567890, end
		// 1234567899, prefix "app".
		int pos = baseName.lastIndexOf("_");
		if (pos != -1) {
			String suffix = baseName.substring(pos+1);
			if (isNumber(suffix)) {
				this.fileNumber = Integer.parseInt(suffix);
				baseName =	baseName.substring(0, pos);
				pos = baseName.length();
				// At least 22 characters must precede the last underscore, or these substrings
				// throw StringIndexOutOfBoundsException.
				String sub = baseName.substring(pos-10);
				if (isNumber(sub)) {
					// Ten-digit values above 2147483647 make parseInt throw NumberFormatException.
					this.endTimeSpan = Integer.parseInt(sub);
				}
				sub = baseName.substring(pos-21,pos-11);
				if (isNumber(sub)) {
					this.startTimeSpan = Integer.parseInt(sub);
				}
				this.prefix = baseName.substring(0,pos-22);
			}
		}
	}
	/**
	 * Get logFileName
	 * @return logFileName
	 */
	public String getLogFileName() {
		// The name is rebuilt from the parsed numbers, so leading zeros are lost, e.g. suffix "03"
		// comes back as "3".
		StringBuffer sb = new StringBuffer();
		sb.append(this.path). append(File.separator);
		sb.append(this.prefix). append("_");
		sb.append(this.startTimeSpan). append("-");
		sb.append(this.endTimeSpan). append("_");
		sb.append(this.fileNumber). append(".");
		sb.append(this.extention);
		return sb.toString();
	}
	/**
	 * Get fileName
	 * @return fileName
	 */
	public String getFileName() {
		return this.fileName;
	}
	/**
	 * Get path
	 * @return path
	 */
	public String getPath() {
		return this.path;
	}
	/**
	 * Get length
	 * @return length
	 */
	public long length() {
		return this.length;
	}
	/**
	 * Get lastModified
	 * @return lastModified
	 */
	public long getLastModified() {
		return this.lastModified;
	}
	/**
	 * Get prefix
	 * @return prefix
	 */
	public String getPrefix() {
		return this.prefix;
	}
	/**
	 * Get startTimeSpan
	 * @return startTimeSpan
	 */
	public int getStartTimeSpan() {
		return this.startTimeSpan;
	}
	/**
	 * Get endTimeSpan
	 * @return endTimeSpan
	 */
	public int getEndTimeSpan() {
		return this.endTimeSpan;
	}
	/**
	 * Set fileNumber
	 * @param fileNumber
	 */
	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}
	/**
	 * Get fileNumber
	 * @return fileNumber
	 */
	public int getFileNumber() {
		return this.fileNumber;
	}
	/**
	 * Get baseName
	 * @return baseName
	 */
	public String getBaseName() {
		return this.baseName;
	}

	/**
	 * Get extention
	 * @return extention
	 */
	public String getExtention() {
		return this.extention;
	}
	/**
	 * Get TimeSpanPattern
	 * @return TimeSpanPattern
	 */
	public String getTimeSpanPattern() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.prefix). append("_");
		sb.append(this.startTimeSpan). append("-");
		sb.append(this.endTimeSpan). append("_");
		return sb.toString();
	}

	/**
	 * For delete LogFile
	 * @return true if the file was deleted
	 */
	public boolean delete() {
		return this.file.delete();
	}

	/**
	 * Get baseName
	 * @param fileName
	 * @return fileName or substring value
	 */
	public static String getBaseName(String fileName) {
		// nullの場合にはそのまま返す
		if (fileName == null) {
			// Null passes straight through.
			return fileName;
		}
		String baseName = "";
		// 「. 」を拡張子とするから
		int position = fileName.lastIndexOf(".");
		if (position != -1) {
			baseName = fileName.substring(0, position);
		} else {
			// 拡張子が存在しない場合には、全体を返却
			baseName = fileName;
		}
		return baseName;
	}

	/**
	 * Get extention
	 * @param fileName
	 * @return extention or empty string
	 */
	public static String getExtention(String fileName) {
		// nullの場合には既定値を返す
		if (fileName == null) {
			return "";
		}
		String extention = "";
		// 「. 」を拡張子とするから
		int position = fileName.lastIndexOf(".");
		if (position != -1) {
			// 次の文字から開始するため+1
			extention = fileName.substring(position+1);
		}
		return extention;
	}

	/**
	 * Check last modified time
	 * @param currentTime
	 * @param saveDays
	 * @return lastModified < currentTime(保存期間超過)
	 */
	public boolean isPast(long currentTime, long saveDays) {
		// saveDays is converted to milliseconds, e.g. 7 days adds 604800000. A file counts as past
		// only strictly after that window.
		long newTime = this.lastModified + (24*60*60*1000L*saveDays);
		return newTime < currentTime;
	}

	/**
	 * 数字型チェック
	 * @param target
	 * @return 数字のみの場合、true
	 */
	private static boolean isNumber(String target) {
		// The \A and \z anchors make find() match the whole string. An optional leading minus is
		// accepted, and an empty string fails.
		Pattern r = Pattern.compile("\\A[-]?[0-9]+\\z");
		Matcher m = r.matcher(target);
		return m.find();
	}

}
