/*
 * Holds the asset bundle store that MainApplication builds once and registers in the
 * ServiceLocator, where AssetBundlePackage finds it for the RNAssetBundle module.
 */
package assetbundle

import app.network.AssetDownloadManager

class AssetBundleService(val assetBundleStore: AssetDownloadManager)
