/*
 * Backs the repository with the heap item store, turning an absent stored value into NONE on read.
 */
package melribex

class StoreItemRepository(
    private val store: HeapItemStore
): ItemRepository {
    override fun getItem(): ChangeKind {
        return store.getItem() ?: ChangeKind.NONE
    }

    override suspend fun update(kind: ChangeKind) {
        store.setItem(kind)
    }
}
