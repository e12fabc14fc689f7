/*
 * Reads the stored change kind synchronously and writes it through a suspending call.
 */
package melribex

interface ItemRepository {
    fun getItem(): ChangeKind
    suspend fun update(kind: ChangeKind)
}
