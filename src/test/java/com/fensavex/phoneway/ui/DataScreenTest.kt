/*
 * Tests the Data screen through the running app, and the rules beneath it directly. Before each
 * screen test the scale is linked and sends three lines, the middle one a weight line, and then
 * Data is opened. choose opens the menu and taps one entry. DataRulesTest calls filterDataLines
 * and toHexString with no UI, fixing which lines count as weights and that hex conversion runs
 * after the weight filter.
 */
package com.fensavex.phoneway.ui

import android.content.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.fensavex.phoneway.MainActivity
import com.fensavex.phoneway.connectTo
import com.fensavex.phoneway.grantBluetooth
import com.fensavex.phoneway.listed
import com.fensavex.phoneway.viewModel
import com.fensavex.phoneway.waitFor
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInScale

@RunWith(RobolectricTestRunner::class)
class DataScreenTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()
    private val scale = StandInScale()

    @Before
    fun receiveLines() {
        grantBluetooth()
        app.connectTo(scale)
        scale.send("OK", "A1 +012345 KG", "GO")
        // Waits for all three lines before opening Data, or the list could be read part-way.
        app.waitFor { app.viewModel.bluetoothDataLines.value?.size == 3 }
        app.onNodeWithText("Data").performClick()
    }

    private fun choose(item: String) {
        // onNode demands exactly one match, so this expects the Button-role node here to be the
        // menu opener alone.
        app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        // Restricting the match to popup descendants picks the menu entry over any other node with
        // the same text.
        app.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
        app.waitForIdle()
    }

    @Test
    fun readListsLinesInOrderWithWeightsOnlyWhenTicked() {
        // By default the weight line is hidden. Ticking Weights brings it back in its original
        // place between the other two.
        assertEquals(listOf("OK", "GO"), app.listed())
        choose("Weights")
        assertEquals(listOf("OK", "A1 +012345 KG", "GO"), app.listed())
    }

    @Test
    fun hexModeShowsBytes() {
        choose("Hex Mode")
        // Each remaining line prints as its bytes in lowercase hex pairs separated by spaces, and
        // the weight line is still left out.
        assertEquals(listOf("4f 4b", "47 4f"), app.listed())
    }

    @Test
    fun copyPutsTheListedLinesOnTheClipboard() {
        choose("Copy")
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        // Copy joins exactly the listed lines with newlines, so the hidden weight line is not
        // copied.
        assertEquals("OK\nGO", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun deleteEmptiesTheList() {
        choose("Delete")
        assertEquals(emptyList<String>(), app.listed())
    }

    @Test
    fun writeSendsByButtonAndByDone() {
        app.onNodeWithText("Write").performClick()
        val field = app.onNode(hasSetTextAction())
        field.performTextInput("TARE")
        app.onNodeWithText("Send").performClick()
        app.waitFor { scale.written() == "TARE" }
        // The field must be cleared after each send. Neither Send nor the IME action adds a line
        // ending, so the scale's received text builds up as TAREZERO.
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        field.performTextInput("ZERO")
        field.performImeAction()
        app.waitFor { scale.written() == "TAREZERO" }
        field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
    }
}

class DataRulesTest {
    @Test
    fun weightLinesHaveFiveOrSixDigitsAndASpaceAfterTheSign() {
        // Worked cases: the first two are dropped as weight lines by default. The last four each
        // differ from them in one way: four digits, seven digits, no field after the number, and B
        // in place of A.
        val lines = listOf("A1 +01234 X", "A1 -012345 X", "A1 +1234 X", "A1 +0123456 X", "A1 +012345", "B1 +01234 X")
        // Without Weights the first two lines are removed; with Weights ticked every line is kept.
        assertEquals(lines.drop(2), filterDataLines(lines, emptyList()))
        assertEquals(lines, filterDataLines(lines, listOf("Weights")))
    }

    @Test
    fun hexIsAppliedAfterTheWeightFilter() {
        // The weight line is removed first, so only the other line is hex-encoded.
        assertEquals(listOf("4f 4b"), filterDataLines(listOf("A1 +01234 X", "OK"), listOf("Hex Mode")))
    }

    @Test
    fun aByteAbove7fPrintsAsTwoHexDigits() {
        // Bytes are signed, so 0xff and 0x80 are negative values. They must still print as two hex
        // digits each, with no sign and no extra digits.
        assertEquals("48 69 ff 80", byteArrayOf(0x48, 0x69, 0xff.toByte(), 0x80.toByte()).toHexString())
    }
}
