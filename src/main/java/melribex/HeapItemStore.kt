/*
 * Wraps a generic store typed to ChangeKind, forwarding every member to it.
 */
package melribex

class HeapItemStore(
    private val store: app.store.HeapItemStore<ChangeKind>
): app.store.HeapItemStore<ChangeKind> by store
