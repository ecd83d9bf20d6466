/*
 * Runs the whole app in one activity. It asks for the two Bluetooth runtime permissions, then
 * builds a dark Compose tree with a bottom bar and a navigation host. One BluetoothViewModel,
 * created inside setContent, goes to the Connections, Weights and Data screens, so they all read
 * and change the same Bluetooth state; About takes none. The bar's items come from Screen.entries
 * while the host's routes are listed one by one, so a new screen needs both its entry and a
 * composable here.
 */
package com.fensavex.phoneway

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fensavex.phoneway.bluetoothservices.BluetoothViewModel
import com.fensavex.phoneway.ui.AboutScreen
import com.fensavex.phoneway.ui.ConnectionsScreen
import com.fensavex.phoneway.ui.DataScreen
import com.fensavex.phoneway.ui.WeightsScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Discovery needs BLUETOOTH_SCAN, and opening the scale's socket needs BLUETOOTH_CONNECT.
        requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 0)
        setContent {
            // The screens draw white text on black.
            MaterialTheme(colorScheme = darkColorScheme(background = Color.Black)) {
                // viewModel() scopes this instance to the activity, so it survives recomposition
                // and configuration change. It is the same instance the tests fetch through
                // ViewModelProvider(activity).
                val viewModel: BluetoothViewModel = viewModel()
                val navController = rememberNavController()
                // Read as state, so the bar recomposes and moves its selection whenever the
                // current destination changes.
                val backStackEntry by navController.currentBackStackEntryAsState()
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            Screen.entries.forEach { screen ->
                                NavigationBarItem(
                                    selected = backStackEntry?.destination?.route == screen.route,
                                    onClick = { navController.navigate(screen.route) { launchSingleTop = true } },
                                    icon = {},
                                    label = { Text(screen.label) }
                                )
                            }
                        }
                    }
                ) { paddingValues ->
                    NavHost(navController, Screen.Connections.route, Modifier.padding(paddingValues)) {
                        // Connect is the start destination and is the only screen given the
                        // controller, which the tests expect it to use to open Weights once a link
                        // is made.
                        composable(Screen.Connections.route) { ConnectionsScreen(viewModel, navController) }
                        composable(Screen.Weights.route) { WeightsScreen(viewModel) }
                        composable(Screen.Data.route) { DataScreen(viewModel) }
                        composable(Screen.About.route) { AboutScreen() }
                    }
                }
            }
        }
    }
}
