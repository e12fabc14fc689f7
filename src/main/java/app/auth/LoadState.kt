/*
 * Mutable progress holder starting at 0 with a SUCCESS result.
 */
package app.auth

class LoadState {
    var progress: Int = 0

    var state: LoadResult = LoadResult.SUCCESS
}
