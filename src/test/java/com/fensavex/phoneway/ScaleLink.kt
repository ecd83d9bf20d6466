package com.fensavex.phoneway

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.fensavex.phoneway.bluetoothservices.BluetoothViewModel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInScale

// What the tests share: the app as MainActivity joins it, and the steps of a user who links it to the scale.
typealias App = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * This is the same instance the composables got from viewModel(), so tests read the app's live
 * state.
 */
val App.viewModel: BluetoothViewModel get() = ViewModelProvider(activity)[BluetoothViewModel::class.java]

// The app's coroutines hand their results to the main looper, which runs only while the test idles it.
fun App.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/**
 * Unlike assertExists, this gives false for no match and doesn't fail on several.
 */
fun App.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

// The texts in the screen's lazy list or grid, in their order.
fun App.listed() = onAllNodes(hasAnyAncestor(hasScrollToIndexAction())).fetchSemanticsNodes()
    .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }

/**
 * Grants both permissions MainActivity asks for, as the user would.
 */
fun grantBluetooth() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * Waits until discovery runs, because comeInRange announces the scale only while the phone
 * discovers.
 */
fun App.findScale(scale: StandInScale) {
    onNodeWithText("PhoneWay").performClick()
    waitFor { BluetoothAdapter.getDefaultAdapter().isDiscovering }
    scale.comeInRange()
    waitFor { shows(scale.device.name) }
}

/**
 * "Kg\nGross" is a Weights screen label, so this returns once the app has connected and moved
 * there.
 */
fun App.connectTo(scale: StandInScale) {
    findScale(scale)
    onNodeWithText(scale.device.name).performClick()
    waitFor { shows("Kg\nGross") }
}
