// Stands for Play Core's com.google.android.play.core.assetpacks.model.AssetPackStatus: the status values of a pack.
package com.google.android.play.core.assetpacks.model;

public @interface AssetPackStatus {
  int PENDING = 1;
  int DOWNLOADING = 2;
  int COMPLETED = 4;
  int FAILED = 5;
  int CANCELED = 6;
  int WAITING_FOR_WIFI = 7;
}
