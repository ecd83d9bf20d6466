package com.fensavex.phoneway.ui

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fensavex.phoneway.bluetoothservices.BluetoothViewModel
import java.util.regex.Pattern

@Composable
fun WeightsScreen(
    viewModel: BluetoothViewModel
) {
    val latestDataLine by viewModel.latestDataLine.observeAsState("")
    // The default of true means the grid is shown until the first value arrives, not the waiting
    // message.
    val inputStreamConnected by viewModel.inputStreamConnected.observeAsState(true)
    if (!inputStreamConnected) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Waiting for connection...",
                color = Color.Gray,
                fontSize = 20.sp
            )
        }
        // The rest of the screen is skipped while the stream is disconnected. The remembered state
        // below is only created once the stream is connected.
        return
    }

    val dataItems = remember { mutableStateOf<List<DataItem>>(emptyList()) }
    // This is reparsed only when the line changes, during composition, so the bottom value updates
    // in the same frame.
    val extractedNumberInfo = remember(latestDataLine) { parseNumberFromDataLine(latestDataLine) }

    LaunchedEffect(latestDataLine) {
        // The grid list is updated in an effect after composition, so for one frame it can show
        // the previous line's items.
        dataItems.value = parseData(latestDataLine)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.padding(16.dp)
        ) {
            items(dataItems.value) { item ->
                DataItemComponent(item)
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .align(Alignment.BottomCenter),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val numberText = extractedNumberInfo.first

            // The total follows the grid's rule in parseData: the zeros are dropped, an all-zero
            // value shows as "0" and a '-' value keeps its sign. With no reading it stays empty.
            val sign = if (numberText.startsWith('-')) "-" else ""
            val formattedText = if (numberText.isEmpty()) "" else sign + numberText.removePrefix(sign).trimStart('0').ifEmpty { "0" }

            Text(
                text = formattedText,
                modifier = Modifier.weight(3f),
                color = if (extractedNumberInfo.second == '>') Color.Red else Color.White,
                fontSize = 42.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = "Kg\nGross",
                modifier = Modifier
                    .weight(1f),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

@Composable
fun DataItemComponent(item: DataItem) {
    Row(
        modifier = Modifier
            .padding(4.dp)
            .fillMaxWidth()
            .height(100.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.weight(0.5f).fillMaxHeight(),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = item.prefix,
                color = Color.Green,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge
            )
        }
        Column(
            modifier = Modifier.weight(4.5f).fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Rows with '>' or '%' are shown in red. The bottom total only turns red for '>'.
            Text(
                text = item.smartampId,
                modifier = Modifier.fillMaxWidth(2f / 3),
                color = if (item.symbol == '>' || item.symbol == '%') Color.Red else Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = item.weight,
                modifier = Modifier.fillMaxWidth(),
                color = if (item.symbol == '>' || item.symbol == '%') Color.Red else Color.White,
                fontSize = 32.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
            // This is empty unless parseData set "Axle UP" for this item's position.
            Text(
                text = item.steer,
                modifier = Modifier.weight(0.2f),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

fun parseData(data: String): List<DataItem> {
    val items = mutableListOf<DataItem>()
    var steerOffset = 0
    val asteerPattern = Pattern.compile("ASTEER ([+-><%?])(\\d{4,5})")
    val asteerMatcher = asteerPattern.matcher(data)
    if (asteerMatcher.find()) {
        val symbol = asteerMatcher.group(1)?.first() ?: ' '
        val rawWeight = asteerMatcher.group(2)?.let { weightStr ->
            if (weightStr.all { it == '0' }) "0" else weightStr.trimStart('0')
        } ?: ""
        // As for the regular items below, a '-' is put back onto the displayed weight.
        val weight = if (symbol == '-') "-$rawWeight" else rawWeight
        items.add(DataItem("S", "STEER", symbol, weight))
        steerOffset = 0
    }

    // The lookahead stops the letter and "STEER" from being read again as a regular item. The id
    // needs at least 4 characters, and the weight must be 4 or 5 digits after one space and a
    // symbol.
    val regularPattern = Pattern.compile("([A-P])(?!STEER)([A-Z0-9_/]{4,}) ([?+><%-])(\\d{4,5})")
    val matcher = regularPattern.matcher(data)
    while (matcher.find()) {
        val prefix = matcher.group(1) ?: ""
        val smartampId = matcher.group(2)?.trimStart('0') ?: ""
        var shownPrefix = prefix
        // An id containing '/' belongs to the next prefix letter, wrapping from P back to A
        if (smartampId.contains("/")) {
            // Only the first character is used, so "P" becomes "A" and "C" becomes "D".
            shownPrefix = if (prefix[0] == 'P') "A" else (prefix[0] + 1).toString()
        }
        val symbol = matcher.group(3)?.first() ?: '+'
        val rawWeight = matcher.group(4)?.let { weightStr ->
            if (weightStr.all { it == '0' }) "0" else weightStr.trimStart('0')
        } ?: ""
        // The '-' is dropped by the digit group, so it is put back onto the displayed weight. For
        // example, "-00450" is shown as "-450".
        val weight = if (symbol == '-') "-$rawWeight" else rawWeight
        items.add(DataItem(shownPrefix, smartampId, symbol, weight))
    }

    val aPositions = findAPositions(data)
    Log.d("Steer", aPositions.toString())
    items.forEachIndexed { i, item ->
        if ((i + 1 + steerOffset) in aPositions) {
            item.steer = "Axle UP"
        }
    }
    return items
}

fun parseNumberFromDataLine(dataLine: String): Pair<String, Char> {
    // Split the dataLine into parts and filter out empty strings
    val parts = dataLine.split(" ").filter { it.isNotEmpty() }

    // Define the set of symbols we are interested in
    val symbols = setOf('+', '-', '>', '<', '%', '?')

    // If the data line has at least 4 parts, we try to process the fourth last part
    if (parts.size >= 4) {
        // Retrieve the part that is fourth from the end
        val fourthLastPart = parts[parts.size - 4]

        // Find the first symbol in this part that's in our symbols set
        val specialSymbol = fourthLastPart.firstOrNull { symbols.contains(it) } ?: ' '

        // The symbol may be found anywhere in the token, but the first character is the one
        // removed. For '-', the result is '-' followed by the rest of the token.
        val numericPart = when (specialSymbol) {
            '-' -> {
                // Keep the '-' sign, then take only what's after the first character
                specialSymbol + fourthLastPart.substring(1)
            }
            in symbols -> {
                // For other symbols, remove only the first character of the part
                fourthLastPart.substring(1)
            }
            else -> {
                // No symbol found, use the part as it is
                fourthLastPart
            }
        }

        // Return a Pair containing the numericPart and the symbol we found (or ' ' if none)
        return numericPart to specialSymbol
    }

    // If we don't have enough parts, just return empty string and a space as fallback
    return "" to ' '
}

fun findAPositions(dataLine: String): List<Int> {
    // With no space in the line, substringAfterLast returns the whole line, so the entire string
    // is scanned.
    val relevantPart = dataLine.substringAfterLast(' ', dataLine)
    // Positions are 1-based so they line up with item index + 1 in parseData; "XAXA" gives [2, 4].
    return relevantPart.mapIndexedNotNull { index, ch -> if (ch == 'A') index + 1 else null }
}
