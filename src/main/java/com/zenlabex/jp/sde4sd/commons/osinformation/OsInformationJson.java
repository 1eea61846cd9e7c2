/*
 * Data holder that OsInformation serialises with Gson, so its field names become the JSON keys the
 * page reads.
 */
package com.zenlabex.jp.sde4sd.commons.osinformation;

import android.os.storage.StorageManager;

public class OsInformationJson {

  /* OS名 */
  private String os_info; 

  /* OSバージョン */
  private String os_ver; 

  /* 端末名称 */
  private String model; 

  /** ディスプレイのピクセル単位での幅を取得 */
  private float display_width; 

  /** ディスプレイのピクセル単位での高さを取得 */
  private float display_height;
  
  /** DUT のディスプレイの 1 インチあたりの X 軸ドット数 */
  private float xdpi; 

  /** DUT のディスプレイの 1 インチあたりの Y 軸ドット数 */
  private float ydpi; 

  /** DUT のディスプレイの論理密度係数 (ppi=density × 160) */ 
  private float density;

  /* ストレージマネージャ */
private StorageManager storageManager;

/**
 * Leaves the string fields null and the floats at 0.0.
 */
public OsInformationJson() {
}

/**
 * Copies each argument one to one into the field of the same name.
 */
public OsInformationJson(
    String os_info,
    String os_ver,
    String model,
    float display_width,
    float display_height,
    float xdpi,
    float ydpi,
    float density
  ) {
  this.os_info = os_info;
  this.os_ver = os_ver;
  this.model = model;
  this.display_width = display_width;
  this.display_height = display_height;
  this.xdpi = xdpi;
  this.ydpi = ydpi;
  this.density = density;
}
}
