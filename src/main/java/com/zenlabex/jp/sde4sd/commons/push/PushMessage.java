package com.zenlabex.jp.sde4sd.commons.push;

import java.util.Map;

/**
 * プッシュ通知の受信データ.<br>
 * {@link SdePush#pullMessages}でGsonによりJSON化される(notification{title,body}, data).
 */
public class PushMessage {

  /** 通知 */
  public Notification notification;

  /** データ */
  public Map<String, String> data;

  /**
   * 通知の内容
   */
  public static class Notification {
    /** タイトル */
    public String title;
    /** 本文 */
    public String body;
  }
}
