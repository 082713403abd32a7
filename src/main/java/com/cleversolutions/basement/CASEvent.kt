/*
 * Add-only listener list. add appends under a lock, while the volatile root lets other threads
 * walk the list without locking.
 */
package com.cleversolutions.basement

/** Listeners in a linked list, walked from root. */
class CASEvent<T> {
    class Node<T>(val value: T) {
        var next: Node<T>? = null
    }

    @Volatile
    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        val node = Node(value)
        // When the list is empty, the new node becomes root.
        var last = root ?: run {
            root = node
            return
        }
        // Walks to the tail, so listeners stay in the order they were added; duplicates are kept.
        while (true) last = last.next ?: break
        last.next = node
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
