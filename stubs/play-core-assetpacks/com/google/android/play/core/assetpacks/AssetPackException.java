// Stands for Play Core's com.google.android.play.core.assetpacks.AssetPackException: a failed asset pack request, with its error code.
package com.google.android.play.core.assetpacks;

public class AssetPackException extends RuntimeException {
  private final int errorCode;

  AssetPackException(int errorCode) {
    super("Asset Pack Download Error(" + errorCode + ")");
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
