/*
 * Navigation destinations, each pairing a route string with a visible label.
 */
package com.fensavex.phoneway

enum class Screen(val route: String, val label: String) {
    Connections("connections", "Connect"),
    Weights("weights", "Weights"),
    Data("data", "Data"),
    About("about", "About")
}
