/*
 * Converts the numeric design tokens into Dp values, so Compose code shares one spacing scale and
 * one set of component sizes.
 */
package kr.velvevia.mobileagent

import androidx.compose.ui.unit.dp

object ToriSpace {
    val xs = DesignTokens.SPACE_XS.dp
    val sm = DesignTokens.SPACE_SM.dp
    val md = DesignTokens.SPACE_MD.dp
    val lg = DesignTokens.SPACE_LG.dp
    val xl = DesignTokens.SPACE_XL.dp
    val page = DesignTokens.SPACE_2XL.dp
    val section = DesignTokens.SPACE_3XL.dp

    /**
     * Sizes for controls and images, kept apart from the spacing steps above.
     */
    val button = DesignTokens.BUTTON_HEIGHT.dp
    val touch = DesignTokens.TOUCH_TARGET.dp
    val icon = DesignTokens.ICON_SIZE.dp
    val inlineIcon = DesignTokens.INLINE_ICON_SIZE.dp
    val voiceIndicator = DesignTokens.VOICE_INDICATOR_SIZE.dp
    val portrait = DesignTokens.PORTRAIT_SIZE.dp
}
