/*
 * Fixed-size string history that overwrites its oldest entry once full and returns entries oldest
 * first.
 */
package com.fensavex.phoneway.bluetoothservices

class CircularBuffer(private val capacity: Int) {
    private val buffer = arrayOfNulls<String>(capacity)
    private var head = 0
    private var tail = 0
    private var size = 0

    fun add(element: String) {
        buffer[tail] = element
        tail = (tail + 1) % capacity
        if (size < capacity) {
            size++
        } else {
            head = (head + 1) % capacity
        }
    }

    /**
     * Once full, head marks the oldest slot, so the buffer is rotated before reading; for example,
     * with capacity 3, adding a, b, c, d stores d, b, c and returns b, c, d.
     */
    fun getData(): List<String> =
        (if (size < capacity) buffer.take(size) else buffer.drop(head) + buffer.take(head)).filterNotNull()
}
