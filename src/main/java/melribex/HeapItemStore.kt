/*
 * Wraps a generic store typed to ChangeKind, forwarding every member to it.
 */
package melribex

class HeapItemStore(
    private val store: storage.HeapItemStore<ChangeKind>
): storage.HeapItemStore<ChangeKind> by store
