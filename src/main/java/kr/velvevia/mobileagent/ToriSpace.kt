package kr.velvevia.mobileagent

import androidx.compose.ui.unit.dp

object ToriSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val page = 24.dp
    val section = 32.dp

    val button = 52.dp
    val touch = 48.dp
    val icon = 24.dp
    val inlineIcon = 20.dp
    val voiceIndicator = 72.dp
    val portrait = 96.dp
}
