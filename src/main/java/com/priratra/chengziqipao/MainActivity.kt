/*
 * Hosts the Compose root AppScaffold directly; unlike ContentActivity, it starts no
 * PlaybackService.
 */
package com.priratra.chengziqipao

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppScaffold() }
    }
}
