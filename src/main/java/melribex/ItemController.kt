/*
 * Passes reads and updates straight to the repository without adding any logic of its own.
 */
package melribex

class ItemController(
    private val repository: ItemRepository
) {
    fun currentItem(): ChangeKind {
        return repository.getItem()
    }

    suspend fun update(kind: ChangeKind) {
        repository.update(kind)
    }
}
