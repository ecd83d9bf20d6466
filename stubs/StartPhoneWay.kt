// The start command: does the Android host's part under Robolectric and prints what the screen shows.
// Run it with: mvn -B test -Dtest=StartPhoneWay
package stubs

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fensavex.phoneway.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartPhoneWay {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // As the user grants them when the app asks.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        StandInScale().comeInRange()
        app.waitForIdle()
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it) }
    }
}
