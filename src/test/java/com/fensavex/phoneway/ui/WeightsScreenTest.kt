/*
 * Exercises the Weights screen on a linked scale. A full weight line must fill the per-axle grid
 * and the total, a lost or cleanly closed link must bring back the waiting message, and only
 * weight lines may become latestDataLine. The About links are also checked here, by the intents
 * they start. WeightsRulesTest calls the parsing functions on worked lines, fixing how axle ids,
 * signs, the reading field and the axle-up positions are read.
 */
package com.fensavex.phoneway.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fensavex.phoneway.MainActivity
import com.fensavex.phoneway.connectTo
import com.fensavex.phoneway.grantBluetooth
import com.fensavex.phoneway.listed
import com.fensavex.phoneway.shows
import com.fensavex.phoneway.viewModel
import com.fensavex.phoneway.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInScale

@RunWith(RobolectricTestRunner::class)
class WeightsScreenTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()
    private val scale = StandInScale()

    @Before
    fun connect() {
        grantBluetooth()
        app.connectTo(scale)
    }

    @Test
    fun aWeightLineFillsTheGridAndTheTotal() {
        // Three id and weight pairs, then -010050 as the fourth field from the end, which the
        // screen shows as the total, then KG, 1 and the marker field XAX.
        scale.send("ASTEER +04500 B0012 +06000 C12/4 -00450 -010050 KG 1 XAX")
        app.waitFor { app.shows("-10050") }
        // One group per pair. C12/4 moves on to D, and the A at position 2 of XAX marks the second
        // item, B, as Axle UP. Leading zeros are dropped from every weight.
        val grid = listOf("S", "STEER", "4500", "B", "12", "6000", "Axle UP", "D", "12/4", "-450")
        // Empty cells are filtered out, so only the texts and their order are compared.
        assertEquals(grid, app.listed().filter { it.isNotEmpty() })
        scale.send("ASTEER +04500 +000000 KG 1 X")
        // A total of +000000 must show as 0, with its sign and leading zeros gone.
        app.waitFor { app.shows("0") }
    }

    @Test
    fun aDroppedLinkShowsWaiting() {
        scale.send("TMC READY")
        // Waiting for the line first proves the link was live before it is cut.
        app.waitFor { app.viewModel.bluetoothDataLines.value?.size == 1 }
        // The scale's sending thread ends, and the screen must treat this as a lost link.
        scale.goOutOfRange()
        app.waitFor { app.shows("Waiting for connection...") }
    }

    @Test
    fun aScaleThatEndsTheLinkShowsWaiting() {
        // Closing the feeder ends the app's input stream cleanly, in contrast to the cut link in
        // the test above.
        scale.switchOff()
        app.waitFor { app.shows("Waiting for connection...") }
    }

    @Test
    fun onlyWeightLinesBecomeTheLatestLine() {
        scale.send("A1 +250g", "B1 +250g", "A1 250g")
        app.waitFor { app.viewModel.bluetoothDataLines.value?.size == 3 }
        // The latest line stays on the first line: the second starts with B and the third has no
        // sign.
        assertEquals("A1 +250g", app.viewModel.latestDataLine.value)
    }

    @Test
    fun aboutLinksDialMailAndBrowse() {
        app.onNodeWithText("About").performClick()
        listOf(
            "Telephone: +61 7 5550 0123" to Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:+61755500123")),
            "Email: info@northvale.example" to Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:info@northvale.example")),
            "Website: www.northvale.example" to Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.northvale.example")),
        ).forEach { (link, intent) ->
            app.onNodeWithText(link).performClick()
            val started = shadowOf(app.activity).nextStartedActivity
            // Compared by action and data only, so extras and flags on the started intent are
            // ignored.
            assertEquals(intent.action to intent.data, started.action to started.data)
        }
    }
}

// parseData logs through android.util.Log, which needs the Android host.
@RunWith(RobolectricTestRunner::class)
class WeightsRulesTest {
    @Test
    fun parseDataMovesSlashIdsToTheNextLetterAndKeepsTheSign() {
        // C12/4 gives D, P34/5 gives A and B0012 stays B. The signs are kept and leading zeros
        // dropped, so +00000 reads 0.
        val items = parseData("C12/4 +01000 P34/5 -00450 B0012 +00000")
        assertEquals(listOf("D", "A", "B"), items.map { it.prefix })
        assertEquals(listOf("1000", "-450", "0"), items.map { it.weight })
        assertEquals("-450", parseData("ASTEER -00450").single().weight)
    }

    @Test
    fun theReadingIsTheFourthFieldFromTheEnd() {
        // A minus stays in the number while '>' is split off; the second value is the field's
        // first character. With fewer than four fields the result is an empty string and a space.
        assertEquals("-00450" to '-', parseNumberFromDataLine("ASTEER +04500 -00450 KG 1 XAX"))
        assertEquals("01000" to '>', parseNumberFromDataLine("A1 >01000 KG 1 X"))
        assertEquals("" to ' ', parseNumberFromDataLine("KG 1 X"))
    }

    @Test
    fun findAPositionsReadsTheLastField() {
        // These are the positions of A in the last field, counted from 1. A field with no A gives
        // an empty list.
        assertEquals(listOf(2, 4), findAPositions("A1 +01000 XAXA"))
        assertEquals(listOf(1, 3), findAPositions("AXA"))
        assertEquals(emptyList<Int>(), findAPositions("A1 +01000 XX"))
    }
}
