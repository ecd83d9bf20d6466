// Stand-in for the truck scale's Bluetooth serial module, a device that is not rebuilt here. It runs
// on Robolectric's Bluetooth shadows: it is found as discovery finds a device, and once the app has
// opened its RFCOMM socket it sends its lines from its own thread, as a separate device does.
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class StandInScale(name: String = "CW5 TMCBLUE", address: String = "00:12:6F:5C:A1:01") {
    val device: BluetoothDevice = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
    private val lines = LinkedBlockingQueue<String>()
    private val written = StringBuilder()
    private var link: Thread? = null

    // The shadow device hands every caller the same socket, so this is the one that the app opens.
    val socket: BluetoothSocket
        get() = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    /** Starts the scale's link, and while the phone discovers, announces it as Android reports a found device. */
    fun comeInRange() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            )
        }
        val feeder = shadowOf(socket).inputStreamFeeder
        link = thread(isDaemon = true) {
            try {
                while (!socket.isConnected) Thread.sleep(10)
                while (true) {
                    feeder.write("${lines.take()}\n".toByteArray())
                    feeder.flush()
                }
            } catch (e: InterruptedException) {
                // Out of range: the thread ends, and the app's next read finds the link dead.
            }
        }
    }

    fun send(vararg line: String) {
        lines.addAll(line)
    }

    /** What the app has written to the scale so far. */
    fun written(): String {
        val sink = shadowOf(socket).outputStreamSink
        written.append(String(sink.readNBytes(sink.available())))
        return written.toString()
    }

    /** Closes the scale's end of the link cleanly, as when it is switched off. */
    fun switchOff() = shadowOf(socket).inputStreamFeeder.close()

    fun goOutOfRange() {
        link?.interrupt()
        link?.join()
    }
}
