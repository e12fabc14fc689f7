/*
 * Holds the asset download manager that MainApplication builds once and registers in the
 * ServiceLocator, where AssetBundlePackage finds it for the RNAssetBundle module.
 */
package assetbundle

import app.network.AssetDownloadManager

class AssetBundleService(val downloadManager: AssetDownloadManager)
