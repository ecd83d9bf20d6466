/*
 * Builds a Compose screen where a switch turns Bluetooth scanning on and off. It lists nearby
 * devices whose names end in "TMCBLUE" and connects to the one the user taps. All state comes from
 * BluetoothViewModel LiveData. The switch flag starts or stops discovery through an effect, the
 * device list and selected device drive the rows, and a true connection flag navigates to the
 * weights route. Tapping a row selects and then connects, so navigation waits for isConnected to
 * report true.
 */
package com.fensavex.phoneway.ui

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.fensavex.phoneway.Screen
import com.fensavex.phoneway.bluetoothservices.BluetoothViewModel

@Composable
fun ConnectionsScreen(viewModel: BluetoothViewModel, navController: NavHostController) {
    val phonewaySwitchCheckedState by viewModel.phonewaySwitchState.observeAsState(false)
    // No initial value is given, so this is null until the LiveData emits, and the check below
    // compares with true so that null counts as not connected.
    val isConnected by viewModel.isConnected.observeAsState()

    // Keyed on isConnected, so it fires once per change of that value rather than on every
    // recomposition. One true emission therefore causes one navigate call before
    // resetConnectionStatus runs.
    LaunchedEffect(isConnected) {
        if (isConnected == true) {
            navController.navigate(Screen.Weights.route)
            viewModel.resetConnectionStatus()
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            PhoneWayBox(viewModel, phonewaySwitchCheckedState)
            Divider(modifier = Modifier
                .height(0.5.dp)
                .fillMaxWidth())
            // The bar has no progress value, so it is indeterminate and simply marks that scanning
            // is switched on.
            if (phonewaySwitchCheckedState) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            DiscoveredDeviceList(viewModel)
        }
    }
}

@Composable
fun PhoneWayBox(viewModel: BluetoothViewModel, phonewaySwitchCheckedState: Boolean) {
    // Both the whole row and the Switch itself call togglePhonewaySwitch. The Switch ignores its
    // new check value, so the displayed state comes only from the view model's flag.
    Row(
        modifier = Modifier
            .padding(13.dp)
            .fillMaxWidth()
            .clickable {
                viewModel.togglePhonewaySwitch()
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "PhoneWay",
                fontSize = 20.sp,
                color = Color.White
            )
            Text(
                text = "Enables hand held weight display",
                fontSize = 15.sp,
                color = Color.Gray
            )
        }
        Switch(
            checked = phonewaySwitchCheckedState,
            onCheckedChange = { newCheckState ->
                viewModel.togglePhonewaySwitch() // Update the switch state
            },
            modifier = Modifier.scale(0.7f),
            thumbContent = {
                Icon(
                    imageVector = if (phonewaySwitchCheckedState) {
                        Icons.Filled.Check
                    } else {
                        Icons.Filled.Close
                    },
                    contentDescription = null,
                    modifier = Modifier.size(SwitchDefaults.IconSize)
                )
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFF0C3900),
                checkedTrackColor = Color(0xFF9CD67D)
            )
        )
    }

    // This also runs on first composition with the starting value, which defaults to false before
    // any emission. So entering the screen with the switch off runs the full teardown: clear data
    // lines and weights, stop discovery, close the connection, then clear the device list.
    LaunchedEffect(key1 = phonewaySwitchCheckedState) {
        if (phonewaySwitchCheckedState) {
            viewModel.startDiscovery()
        } else {
            viewModel.clearBluetoothDataLines()
            viewModel.clearWeightsData()
            viewModel.stopDiscovery()
            viewModel.closeConnection()
            viewModel.clearDevices()
        }
    }
}

@Composable
fun DiscoveredDeviceList(viewModel: BluetoothViewModel) {
    val devices by viewModel.devices.observeAsState(listOf())
    val selectedDevice by viewModel.selectedDevice.observeAsState()
    LazyColumn {
        // Devices with a null name are dropped, because the safe call yields null and null == true
        // is false. For example, "Scale TMCBLUE" is kept and "TMCBLUE-2" is dropped.
        val filteredDevices = devices.filter { it.name?.endsWith("TMCBLUE") == true }
        items(filteredDevices) { device ->
            DeviceItem(device, viewModel, selectedDevice)
        }
    }
}

@Composable
fun DeviceItem(device: BluetoothDevice, viewModel: BluetoothViewModel, selectedDevice: BluetoothDevice?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Selecting before connecting lets the check mark appear on the tapped row while
                // the connection is still being made.
                viewModel.selectDevice(device)
                viewModel.connectToDevice(device)
            }
            .padding(13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The name is non-null here because the list only passes devices whose name ends in
        // "TMCBLUE".
        Text(
            text = device.name,
            fontSize = 18.sp,
            color = Color.White
        )
        // BluetoothDevice equality compares hardware addresses, so the mark follows the same
        // device even if a new object for it arrives in the list.
        if (device == selectedDevice) {
            Icon(imageVector = Icons.Filled.Check, contentDescription = "Selected", tint = Color(0xFF9CD67D))
        }
    }
}
