/*
 * Shows a layered splash screen for two seconds and then closes itself. onCreate first drops a
 * redundant launcher start, then sets the themed Compose content. contentView stacks background
 * images, a logo and a footer label in one Box, and schedules finish() from a LaunchedEffect.
 */
package com.ixmevik.shenlun_ai.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixmevik.shenlun_ai.R
import com.ixmevik.shenlun_ai.ui.theme.ShenLunAITheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Started again from the launcher while a task already exists: close this extra instance
        if (!isTaskRoot) {
            val action: String? = intent.getAction()
            // Only a launcher MAIN intent is treated as a duplicate; any other intent reaching a
            // non-root instance still shows the splash.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(
                    Intent.ACTION_MAIN
                )
            ) {
                finish()
                // Returning here skips setContent, so the finished instance never draws anything.
                return
            }
        }
        setContent {
            ShenLunAITheme {
                contentView()
            }
        }
    }

    @Composable
    fun contentView() {
        // The constant key keeps recomposition from restarting the timer; if contentView leaves
        // composition, the coroutine is cancelled and finish() is never reached.
        LaunchedEffect(key1 = "splash") {
            launch {
                // 2000 ms, so the splash stays on screen for two seconds.
                delay(2000)
                finish()
            }
        }
        // Box draws its children in order, later ones on top; the RGB colour (0–255 components)
        // shows wherever the images are transparent.
        Box(
            Modifier
                .fillMaxSize()
                .background(color = Color(8, 37, 112)),
            contentAlignment = Alignment.TopStart
        ) {
            // FillBounds stretches the image to the full screen without keeping its aspect ratio.
            Image(
                painter = painterResource(R.mipmap.ic_launcher_bg),
                contentDescription = "bg1",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            Image(
                painter = painterResource(R.mipmap.ic_launcher_bg2),
                contentDescription = "bg2",
                Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // FillWidth keeps the aspect ratio and matches the screen width, so the height follows
            // the image's proportions, centred vertically.
            Image(
                painter = painterResource(R.mipmap.ic_launcher_bg3),
                contentDescription = "bg3",
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.Center),
                contentScale = ContentScale.FillWidth,
            )
            // Drawn at its intrinsic size, 70 dp below the top edge.
            Image(
                painter = painterResource(R.mipmap.ic_launcher_logo),
                contentDescription = "logo",
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 70.dp)
            )
            // The newline gives two centred lines, placed 20 dp above the bottom edge.
            Text(
                text = "示例软件工作室\nV1.003",
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 20.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
