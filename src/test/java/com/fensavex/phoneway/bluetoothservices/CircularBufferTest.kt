/*
 * Pins the buffer's overflow rule: with capacity 3, five adds keep the last three, oldest first.
 */
package com.fensavex.phoneway.bluetoothservices

import org.junit.Assert.assertEquals
import org.junit.Test

class CircularBufferTest {
    @Test
    fun aFullBufferGivesItsEntriesOldestFirst() {
        val buffer = CircularBuffer(3)
        listOf("1", "2", "3", "4", "5").forEach(buffer::add)
        assertEquals(listOf("3", "4", "5"), buffer.getData())
    }
}
