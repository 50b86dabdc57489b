/*
 * Holds the settings of one scan page: scan type, which buttons and tips show, the open and exit
 * animations, and the images and hint used for result points. Both constructors are private, so
 * callers get a config from Builder. Its constructor fills in defaults, the chained setters
 * overwrite single values, and builder() copies every field into a new GMUScanConfig. The config
 * itself has only getters, so a built instance does not change afterwards. It is Serializable with
 * a pinned serialVersionUID.
 */
package com.wellebex.scanninggmu.fullscreenmode.model;

import com.wellebex.scanninggmu.R;

import java.io.Serializable;

public class GMUScanConfig implements Serializable {
  /**
   * The scan page compares these with equals against getScanType() to choose its not-found toast;
   * any other string shows no toast at all.
   */
  public static final String TYPE_QR = "qrcode";
  public static final String TYPE_BAR = "barcode";
  //是否支持展示多二维码选择界面
  private boolean supportMultiQRCode ;
  //是否以全屏形式展示扫描页面
  private boolean isFullScreenScan;
  /**
   * Holds whatever string the builder was given; it is never checked against TYPE_QR or TYPE_BAR.
   */
  private String scanType;
  private boolean showPhotoAlbum;
  private boolean showVibrate;
  private String scanHintText;
  private String scanResultHintText;
  private int activityOpenAnime;
  private int activityExitAnime;
  private boolean showLightController;
  private String torchOpenTips;
  private String torchCloseTips;
  private boolean isShowResultPoint;
  /**
   * Set only through Builder.setResultPointConfigs; the builder default is 0.
   */
  private int resultPointWithdHeight;
  private int resultMultiPointImage;    //多个码的扫描结果提示图片
  private int resultSinglePointImage;   //单个码的扫描结果提示图片

  /**
   * Pinned so Java serialization does not derive a new id from the class shape when fields are
   * reordered or methods change.
   */
  private static final long serialVersionUID = -5260676142223049891L;

  public String getScanType() {
    return scanType;
  }

  public boolean isSupportMultiQRCode() {
    return supportMultiQRCode;
  }

  public boolean isShowResultPoint() {
    return isShowResultPoint;
  }

  public int getResultPointWithdHeight() {
    return resultPointWithdHeight;
  }

  public boolean isShowPhotoAlbum() {
    return showPhotoAlbum;
  }

  public boolean isShowVibrate() {
    return showVibrate;
  }

  public String getScanHintText() {
    return scanHintText;
  }

  public String getScanResultHintText() {
    return scanResultHintText;
  }

  public int getActivityOpenAnime() {
    return activityOpenAnime;
  }

  public int getActivityExitAnime() {
    return activityExitAnime;
  }

  public boolean isShowLightController() {
    return showLightController;
  }

  public String getTorchCloseTips() {
    return torchCloseTips;
  }

  public String getTorchOpenTips() {
    return torchOpenTips;
  }

  public int getResultMultiPointImage() {
    return resultMultiPointImage;
  }

  public int getResultSinglePointImage() {
    return resultSinglePointImage;
  }

  public boolean isFullScreenScan() {
    return isFullScreenScan;
  }

  private GMUScanConfig() {
    showLightController = true;
    torchOpenTips = "";
    torchCloseTips = "";

    isFullScreenScan = false;
    isShowResultPoint = false;
    resultPointWithdHeight = 0;
    resultMultiPointImage = -1;
    resultSinglePointImage = -1;
    supportMultiQRCode = true;
  }

  /**
   * Copies each builder field. The builder keeps its own values, so later setter calls on it do
   * not reach this instance. The single-point image is read from the builder field spelled
   * resultSignlePointImage.
   */
  private GMUScanConfig(Builder builder) {
    scanType = builder.scanType;
    showPhotoAlbum = builder.showPhotoAlbum;
    showVibrate = builder.showVibrate;
    scanHintText = builder.scanHintText;
    scanResultHintText = builder.scanResultHintText;
    activityOpenAnime = builder.activityOpenAnime;
    activityExitAnime = builder.activityExitAnime;
    showLightController = builder.showLightController;
    torchOpenTips = builder.torchOpenTips;
    torchCloseTips = builder.torchCloseTips;
    isFullScreenScan = builder.isFullScreenScan;
    isShowResultPoint = builder.isShowResultPoint;
    resultPointWithdHeight = builder.resultPointWithdHeight;
    resultMultiPointImage = builder.resultMultiPointImage;
    resultSinglePointImage = builder.resultSignlePointImage;
    this.supportMultiQRCode = builder.supportMultiQRCode;

  }

  /**
   * Mutable collector of settings; every setter returns this so calls can be chained before
   * builder().
   */
  public static class Builder {

    private String scanType;
    private boolean showPhotoAlbum;
    private boolean showVibrate;
    private String scanHintText;
    private String scanResultHintText;
    private int activityOpenAnime;
    private int activityExitAnime;
    private boolean showLightController;
    private String torchOpenTips;
    private String torchCloseTips;
    private boolean isShowResultPoint;
    private int resultPointWithdHeight;
    private boolean isFullScreenScan;
    private int resultMultiPointImage;
    private int resultSignlePointImage;
    private boolean supportMultiQRCode;


    /**
     * Defaults: QR scanning, full screen, album button, vibration, torch control and result points
     * all on. Tips are Chinese texts, and animations and point images use this module's own
     * resources. A caller only overrides what it sets.
     */
    public Builder() {
      scanType = TYPE_QR;
      showPhotoAlbum = true;
      showVibrate = true;
      activityOpenAnime = R.anim.scan_gmu_activity_bottom_in;
      activityExitAnime = R.anim.scan_gmu_activity_bottom_out;
      showLightController = true;
      torchOpenTips = "轻触关闭";
      torchCloseTips = "轻触照亮";
      scanHintText = "扫二维码/条码/小程序码";
      scanResultHintText = "轻触小蓝点，打开页面";
      isFullScreenScan = true;
      isShowResultPoint = true;
      resultPointWithdHeight = 0;
      resultMultiPointImage = R.drawable.scangmu_full_multipoint;
      resultSignlePointImage = R.drawable.scangmu_full_singlepoint;
      supportMultiQRCode = true;
    }

    /**
     * Each call returns a fresh config from the builder's current values, so one builder can
     * produce several configs.
     */
    public GMUScanConfig builder() {
      return new GMUScanConfig(this);
    }

    public Builder isShowResultPoint(boolean isShowResultPoint) {
      this.isShowResultPoint = isShowResultPoint;
      return this;
    }

    /**
     * Stores the single int as resultPointWithdHeight; nothing else is configured here.
     */
    public Builder setResultPointConfigs(int withdHeight) {
      this.resultPointWithdHeight = withdHeight;
      return this;
    }

    public Builder isShowPhotoAlbum(boolean isShow) {
      showPhotoAlbum = isShow;
      return this;
    }

    public Builder isShowVibrate(boolean show) {
      showVibrate = show;
      return this;
    }

    /**
     * Null or empty text is stored as given; the scan page skips this call for empty input so the
     * default text stays.
     */
    public Builder setScanHintText(String text) {
      this.scanHintText = text;
      return this;
    }

    public Builder setScanResultHintText(String text) {
      this.scanResultHintText = text;
      return this;
    }

    public Builder setActivityOpenAnime(int anime) {
      this.activityOpenAnime = anime;
      return this;
    }

    public Builder setActivityExitAnime(int anime) {
      this.activityExitAnime = anime;
      return this;
    }

    public Builder isShowLightController(boolean show) {
      this.showLightController = show;
      return this;
    }

    public Builder setTorchCloseTips(String torchCloseTips) {
      this.torchCloseTips = torchCloseTips;
      return this;
    }

    public Builder setTorchOpenTips(String torchOpenTips) {
      this.torchOpenTips = torchOpenTips;
      return this;
    }

    public Builder setFullScreenScan(boolean isFullScreen) {
      this.isFullScreenScan = isFullScreen;
      return this;
    }

    /**
     * Takes a drawable resource id; the scan page only calls this with values above 0.
     */
    public Builder setResultMultiPointImage(int resultMultiPointImage) {
      this.resultMultiPointImage = resultMultiPointImage;
      return this;
    }

    public Builder setSupportMultiQRCode(boolean supportMultiQRCode) {
      this.supportMultiQRCode = supportMultiQRCode;
      return this;
    }

    public Builder setResultSignlePointImage(int resultSignlePointImage) {
      this.resultSignlePointImage = resultSignlePointImage;
      return this;
    }

    public Builder setScanType(String scanType) {
      this.scanType = scanType;
      return this;
    }

  }
}
