package com.fensavex.phoneway.bluetoothservices

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BluetoothViewModel(application: Application) : AndroidViewModel(application) {

    private var connectedSocket: BluetoothSocket? = null

    private val _phonewaySwitchState = MutableLiveData<Boolean>()
    val phonewaySwitchState: LiveData<Boolean> = _phonewaySwitchState

    private val _selectedDevice = MutableLiveData<BluetoothDevice>()
    val selectedDevice: LiveData<BluetoothDevice> = _selectedDevice

    // A private MutableLiveData to store the latest data line from Bluetooth.
    private val _latestDataLine = MutableLiveData<String>()

    // A public LiveData that exposes the latest data line, allowing other parts of the app to observe changes.
    val latestDataLine: LiveData<String> = _latestDataLine

    fun selectDevice(device: BluetoothDevice) {
        _selectedDevice.value = device
    }

    fun togglePhonewaySwitch() {
        // An unset state counts as off, so the first toggle sets it to true.
        _phonewaySwitchState.value = !(_phonewaySwitchState.value ?: false)
    }

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    val devices = MutableLiveData<List<BluetoothDevice>>(emptyList())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // The double-bang assumes every ACTION_FOUND broadcast carries EXTRA_DEVICE
                    // and throws if it is missing.
                    val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
                    device.let {
                        val newList = devices.value?.toMutableList() ?: mutableListOf()
                        // Discovery can report the same device more than once, so entries are
                        // deduplicated by MAC address.
                        if (!newList.any { existingDevice -> existingDevice.address == it.address }) {
                            newList.add(it)
                            devices.postValue(newList)
                        }
                    }
                }
            }
        }
    }

    init {
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        // Registered with the application context so the receiver does not hold an Activity; it
        // must be unregistered in onCleared, or it leaks past the ViewModel.
        getApplication<Application>().registerReceiver(receiver, filter)
    }

    override fun onCleared() {
        super.onCleared()
        getApplication<Application>().unregisterReceiver(receiver)
        // Closing the socket also ends the reader, which is blocked in readLine.
        closeConnection()
    }

    fun startDiscovery() {
        bluetoothAdapter?.startDiscovery()
    }

    suspend fun stopDiscovery() {
        withContext(Dispatchers.IO) {
            bluetoothAdapter?.cancelDiscovery()
        }
    }

    private val _isConnected = MutableLiveData<Boolean>()
    val isConnected: LiveData<Boolean> = _isConnected

    private val _inputStreamConnected = MutableLiveData(true)

    val inputStreamConnected: LiveData<Boolean> = _inputStreamConnected

    suspend fun clearDevices() {
        withContext(Dispatchers.Main) {
            devices.value =  emptyList()
            _selectedDevice.value = null
        }
    }

    fun connectToDevice(device: BluetoothDevice) {
        // This is the standard Serial Port Profile UUID, so the remote device must expose an SPP
        // service record for the socket to connect.
        val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        viewModelScope.launch(Dispatchers.IO) {
            var bluetoothSocket: BluetoothSocket? = null
            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid)
                // Discovery is cancelled before connect() because an ongoing inquiry competes with
                // the RFCOMM connection attempt and can slow it down or make it fail.
                bluetoothAdapter?.cancelDiscovery()
                bluetoothSocket.connect()
                // This launches a separate reader coroutine and returns at once, so _isConnected
                // becomes true as soon as the socket connects, before any data has been read.
                manageConnectedSocket(bluetoothSocket)
                _inputStreamConnected.postValue(true)
                withContext(Dispatchers.Main) {
                    _isConnected.value = true  // Connection successful, update LiveData on main thread
                }
            } catch (e: IOException) {
                e.printStackTrace()
                // The socket that failed to connect is released.
                runCatching { bluetoothSocket?.close() }
                withContext(Dispatchers.Main) {
                    _isConnected.value = false  // Connection failed, update LiveData on main thread
                }
            }
        }
    }

    fun resetConnectionStatus() {
        _isConnected.value = false
    }

    // Use a MutableLiveData to allow UI to subscribe to data updates
    private val _bluetoothDataLines = MutableLiveData<List<String>>(emptyList())
    val bluetoothDataLines: LiveData<List<String>> = _bluetoothDataLines

    private fun addBluetoothDataLine(dataLine: String) {
        // Whenever new data is received, this method is called to update the LiveData
        val currentList = _bluetoothDataLines.value ?: emptyList()
        // To prevent the livedata from getting too big
        val updatedList = (currentList + dataLine).takeLast(1000000)
        _bluetoothDataLines.postValue(updatedList)
        // Matches lines that start with "A" and contain a space, then one of > < + % ? -, then at
        // least one digit; for example "A1 +250g" matches, but "B1 +250g" and "A1 250g" do not.
        val pattern = Regex("""A.* [><+%?-]\d+.*""")

        // Check if the received data line matches the specified pattern using regex.
        // Only lines that match the pattern will be considered as weight-related data.
        if (pattern.matches(dataLine)) {
            // If the data line is relevant, post it to _latestDataLine's LiveData.
            // The postValue method updates the LiveData from any thread.
            // In this case, it can be called from the main thread or the network thread.
            // The UI can observe this LiveData to react to new latest data lines.
            _latestDataLine.postValue(dataLine)
        }
    }

    fun clearBluetoothDataLines() {
        _bluetoothDataLines.postValue(emptyList())
    }

    private fun manageConnectedSocket(socket: BluetoothSocket) {
        viewModelScope.launch(Dispatchers.IO) {
            connectedSocket = socket
            val inputStream: InputStream = socket.inputStream
            val streamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(streamReader)

            try {
                while (isActive) {
                    // readLine blocks until a newline arrives; a null return means the remote end
                    // closed the stream cleanly, which takes the same disconnect path as an IOException.
                    val data = bufferedReader.readLine() ?: throw IOException("Stream closed by the remote device")

                    Log.d("BluetoothData", "Received: $data")
                    // Post every received line to the dedicated method
                    withContext(Dispatchers.Main) {
                        addBluetoothDataLine(data)
                    }
                }
            } catch (e: IOException) {
                Log.d("BluetoothData", "Input stream was disconnected", e)
                _inputStreamConnected.postValue(false)
                withContext(Dispatchers.Main) {
                    _isConnected.value = false
                }
            } finally {
                try {
                    bufferedReader.close()
                    inputStream.close()
                } catch (e: IOException) {
                    Log.e("BluetoothData", "Error closing stream", e)
                }
            }
        }
    }

    fun sendData(data: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // If no socket has connected yet, the write is skipped silently.
                connectedSocket?.outputStream?.apply {
                    write(data.toByteArray(Charsets.UTF_8))
                    flush()
                }
            } catch (e: IOException) {
                Log.e("BluetoothViewModel", "Error sending data: ${e.message}")
            }
        }
    }

    fun clearWeightsData() {
        // An empty string is posted rather than null, so observers must treat "" as the cleared
        // state.
        _latestDataLine.postValue("")
    }

    fun closeConnection() {
        try {
            // Closing the socket also makes a blocked readLine in the reader coroutine throw,
            // which sends it down the disconnect path.
            connectedSocket?.close()
        } catch (e: IOException) {
            Log.e("BluetoothViewModel", "Could not close the client socket: ${e.message}")
        }
    }
}
