/*
 * Shows Bluetooth data on a screen with two tabs. The Read tab observes the view model's line
 * list, runs it through filterDataLines using checkbox options from a settings menu, and lists the
 * result. The Write tab sends typed text through the view model. The options are local Compose
 * state inside ReadTab, and the same filtered list feeds both the on-screen list and the Copy
 * action.
 */
package com.fensavex.phoneway.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.fensavex.phoneway.bluetoothservices.BluetoothViewModel

// Content for the DataScreen
@Composable
fun DataScreen(viewModel: BluetoothViewModel) {
    // Plain remember rather than rememberSaveable, so the selected tab falls back to Read (0)
    // after a configuration change such as rotation.
    var selectedTab by remember { mutableIntStateOf(0) }
    val tabsList = listOf("Read", "Write")

    Scaffold(
        topBar = {
            TabRow(selectedTabIndex = selectedTab, containerColor = Color.Black) {
                tabsList.forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = { Text(title) }
                    )
                }
            }
        },
        content = { paddingValues ->
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(top = paddingValues.calculateTopPadding())) {
                // The branch numbers are positions in tabsList, so reordering that list means
                // changing these branches too.
                when (selectedTab) {
                    0 -> ReadTab(viewModel)
                    1 -> WriteTab(viewModel)
                }
            }
        }
    )
}

// Composable for the Read tab
@Composable
fun ReadTab(viewModel: BluetoothViewModel) {
    // Each of these flags uses remember, so it resets to false whenever ReadTab leaves
    // composition, for example after switching to the Write tab.
    var expanded by remember { mutableStateOf(false) }
    var weightChecked by remember { mutableStateOf(false) }
    var scrollBackChecked by remember { mutableStateOf(false) }
    var hexModeChecked by remember { mutableStateOf(false) }

    val clipboardManager = LocalClipboardManager.current
    val dataLines by viewModel.bluetoothDataLines.observeAsState(initial = emptyList())
    val scrollState = rememberLazyListState()

    // The labels must match the strings that filterDataLines checks. "Scroll Back" is not read
    // there and only controls the auto-scroll effect below.
    val selectedFilters = buildList {
        if (weightChecked) add("Weights")
        if (scrollBackChecked) add("Scroll Back")
        if (hexModeChecked) add("Hex Mode")
    }

    // Filtering reruns on every recomposition, so the list shown and the text copied always follow
    // the current options.
    val filteredDataLines = filterDataLines(dataLines, selectedFilters)

    Box(modifier = Modifier
        .fillMaxSize()
        .padding(13.dp)
    ) {
        LazyColumn(
            state = scrollState,
            modifier = Modifier.fillMaxSize()
        ) {
            items(filteredDataLines) { line ->
                Text(line)
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            IconButton(
                onClick = { expanded = true },
                modifier = Modifier.align(Alignment.TopEnd)
            ) {
                Icon(Icons.Default.Settings, contentDescription = null)
            }
            // The menu is composed only while expanded. Toggling a checkbox leaves it open, while
            // Delete and Copy close it.
            if (expanded) {
                Box(modifier = Modifier.fillMaxSize()) {
                    DropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .width(240.dp)
                    ) {
                        DropdownMenuItemWithCheckbox("Weights", weightChecked) {
                            weightChecked = it
                        }
                        DropdownMenuItemWithCheckbox("Scroll Back", scrollBackChecked) {
                            scrollBackChecked = it
                        }
                        DropdownMenuItemWithCheckbox("Hex Mode", hexModeChecked) {
                            hexModeChecked = it
                        }
                        Divider()
                        DropdownMenuItem(
                            text = { Text("Delete") },
                            onClick = {
                                viewModel.clearBluetoothDataLines()
                                expanded = false
                            },
                        )
                        // Copy takes the filtered lines, so hidden weight lines are left out and
                        // Hex Mode copies the hex text, joined one entry per line.
                        DropdownMenuItem(
                            text = { Text("Copy") },
                            onClick = {
                                clipboardManager.setText(AnnotatedString(filteredDataLines.joinToString("\n")))
                                expanded = false
                            }
                        )
                    }
                }
            }
        }

        // Follow the newest line unless scroll back is enabled
        LaunchedEffect(filteredDataLines.size, scrollBackChecked) {
            // The effect is keyed on the line count and the scroll-back flag, so it reruns when
            // lines are added or removed or when the flag flips. Turning scroll back off jumps to
            // the last item at index size - 1. Replacing the list with one of the same length does
            // not scroll.
            if (!scrollBackChecked && filteredDataLines.isNotEmpty()) {
                scrollState.animateScrollToItem(filteredDataLines.size - 1)
            }
        }
    }
}

// Composable for a dropdown menu item with a checkbox
@Composable
fun DropdownMenuItemWithCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The checkbox has a null callback, so it only shows the state. A click anywhere on the row
    // flips the value and reports it to the caller.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onCheckedChange(!checked) },
        trailingIcon = {
            Checkbox(
                checked = checked,
                onCheckedChange = null
            )
        }
    )
}

// Function to filter data lines based on selected filters
fun filterDataLines(dataLines: List<String>, selectedFilters: List<String>): List<String> {
    var filteredLines = dataLines
    // Matches a whole line that starts with A and contains a space, one sign character from the
    // set, five or six digits and another space, for example "A1 +012345 kg". matches() requires
    // the entire string to fit the pattern.
    val pattern = Regex("^A.* [+?%<>-]\\d{5,6} .*")
    // Lines matching the pattern are dropped unless Weights is ticked, so the option shows them
    // rather than hiding them.
    if (!selectedFilters.contains("Weights")) {
        filteredLines = filteredLines.filterNot { pattern.matches(it) }
    }
    // Hex conversion runs after the weight test, so the pattern always sees the original text.
    if (selectedFilters.contains("Hex Mode")) {
        // Kotlin's toByteArray encodes as UTF-8, so "AB" becomes "41 42" and a multi-byte
        // character yields several pairs.
        filteredLines = filteredLines.map { it.toByteArray().toHexString() }
    }
    return filteredLines
}

// Composable for the Write tab
@Composable
fun WriteTab(viewModel: BluetoothViewModel) {
    // rememberSaveable keeps the unsent draft across configuration changes.
    var text by rememberSaveable { mutableStateOf("") }
    // Sends whatever the field holds, including an empty string, then clears the field. Both the
    // keyboard Done action and the Send button go through here.
    fun onSend() {
        viewModel.sendData(text)
        text = ""
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Data to send") },
            keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSend() }),
            singleLine = true
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(onClick = { onSend() }) {
            Text("Send")
        }
    }
}

fun ByteArray.toHexString(): String {
    // Each byte becomes two lowercase hex digits. %x formats a negative Byte as its unsigned
    // value, so -1 prints as "ff".
    return joinToString(separator = " ") { eachByte -> "%02x".format(eachByte) }
}
