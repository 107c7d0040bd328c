/*
 * Sets up the app's Compose screen: when the activity is created it turns on edge-to-edge drawing,
 * then shows AppRoot inside SafeVaultTheme.
 */
package cn.tallano.safevault

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import cn.tallano.safevault.ui.AppRoot
import cn.tallano.safevault.ui.SafeVaultTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SafeVaultTheme { AppRoot() }
        }
    }
}
