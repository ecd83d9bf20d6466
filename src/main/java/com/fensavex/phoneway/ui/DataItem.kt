/*
 * Data record whose equality covers all five fields; only steer is mutable, and it defaults to
 * empty.
 */
package com.fensavex.phoneway.ui

data class DataItem(val prefix: String, val smartampId: String, val symbol: Char, val weight: String, var steer: String = "")
