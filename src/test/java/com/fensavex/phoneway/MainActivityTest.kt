/*
 * Drives the whole activity under Robolectric against a scale device built on the Bluetooth
 * shadows. Each test first grants both Bluetooth permissions, then uses the shared steps
 * findScale, connectTo and waitFor: switch discovery on, let the scale be found, tap it, and idle
 * the main looper until the app's coroutines have delivered. The checks cover the bar, discovery
 * toggling, which found devices are listed, the first received line reaching the view model, the
 * link closing with the activity, and a refused connection leaving the user on Connect.
 */
package com.fensavex.phoneway

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.StandInScale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()
    /**
     * Created on first use, which in every test comes after setUp has granted the permissions.
     */
    private val scale by lazy { StandInScale() }
    /**
     * A getter rather than a stored value, so each read fetches the default adapter afresh.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun setUp() = grantBluetooth()

    @Test
    fun opensOnConnectWithTheBar() {
        // This description text marks the Connect screen as the start destination.
        app.onNodeWithText("Enables hand held weight display").assertExists()
        listOf("Connect", "Weights", "Data", "About").forEach { app.onNodeWithText(it).assertExists() }
    }

    @Test
    fun barItemsOpenTheirScreens() {
        app.onNodeWithText("Weights").performClick()
        app.onNodeWithText("Kg\nGross").assertExists()
        app.onNodeWithText("Data").performClick()
        app.onNodeWithText("Write").assertExists()
        app.onNodeWithText("About").performClick()
        app.onNodeWithText("Phone-Way©").assertExists()
        app.onNodeWithText("Connect").performClick()
        app.onNodeWithText("PhoneWay").assertExists()
    }

    @Test
    fun phoneWaySwitchStartsAndStopsDiscovery() {
        // While discovery runs the screen shows an indeterminate progress indicator, so its
        // presence should track adapter.isDiscovering.
        val progress = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
        app.findScale(scale)
        assertTrue(adapter.isDiscovering)
        app.onNode(progress).assertExists()
        app.onNodeWithText(scale.device.name).assertExists()
        // A second tap on the switch stops discovery, and the found scale must then drop out of
        // the list as well.
        app.onNodeWithText("PhoneWay").performClick()
        app.waitFor { !adapter.isDiscovering }
        app.onNode(progress).assertDoesNotExist()
        app.onNodeWithText(scale.device.name).assertDoesNotExist()
    }

    @Test
    fun listsEachScaleOnce() {
        app.findScale(scale)
        // A device with another name, announced through the same broadcast, is expected in the
        // view model but not on screen. The scale, announced a second time, must still appear only
        // once.
        val phone = ShadowBluetoothDevice.newInstance("00:AA:BB:CC:DD:EE").also { shadowOf(it).setName("Phone") }
        listOf(scale.device, phone).forEach {
            app.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it))
        }
        // Two entries means the repeated scale was not added twice and the phone was kept, so its
        // absence on screen comes from what the screen chooses to show.
        app.waitFor { app.viewModel.devices.value?.size == 2 }
        app.onAllNodesWithText(scale.device.name).assertCountEquals(1)
        app.onNodeWithText("Phone").assertDoesNotExist()
    }

    @Test
    fun tappingTheScaleConnectsAndOpensWeights() {
        app.connectTo(scale)
        // The scale's thread writes the line followed by a newline, and the app must store it as
        // one whole entry in bluetoothDataLines.
        scale.send("TMC READY")
        app.waitFor { app.viewModel.bluetoothDataLines.value == listOf("TMC READY") }
    }

    @Test
    fun closingTheAppClosesTheLink() {
        app.connectTo(scale)
        // Closing the scenario destroys the activity, and the socket must be closed by then.
        app.activityRule.scenario.close()
        assertFalse(scale.socket.isConnected)
    }

    @Test
    fun aFailedConnectionStaysOnConnect() {
        app.findScale(scale)
        // The shadow socket throws its connect exception once it is closed.
        shadowOf(scale.socket).setConnectException(IOException("refused"))
        scale.socket.close()
        app.onNodeWithText(scale.device.name).performClick()
        // The wait ends only once the view model has recorded the failed attempt.
        app.waitFor { app.viewModel.isConnected.value == false }
        // shows returns false instead of throwing, so this checks that the app never moved on to
        // Weights.
        assertFalse(app.shows("Kg\nGross"))
        app.onNodeWithText("Enables hand held weight display").assertExists()
    }
}
