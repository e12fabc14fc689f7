// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackState: one pack's status, error code and byte counts.
package com.google.android.play.core.assetpacks;

import androidx.annotation.NonNull;

/**
 * A concrete class that holds fixed values here, whereas Play Core's AssetPackState is abstract
 * and built by the library.
 */
public class AssetPackState {
  private final String name;
  private final int status;
  private final int errorCode;
  private final long bytesDownloaded;
  private final long totalBytesToDownload;

  AssetPackState(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
    this.name = name;
    this.status = status;
    this.errorCode = errorCode;
    this.bytesDownloaded = bytesDownloaded;
    this.totalBytesToDownload = totalBytesToDownload;
  }

  @NonNull
  public String name() {
    return name;
  }

  /** One of {@link com.google.android.play.core.assetpacks.model.AssetPackStatus}. */
  public int status() {
    return status;
  }

  public int errorCode() {
    return errorCode;
  }

  public long bytesDownloaded() {
    return bytesDownloaded;
  }

  public long totalBytesToDownload() {
    return totalBytesToDownload;
  }
}
