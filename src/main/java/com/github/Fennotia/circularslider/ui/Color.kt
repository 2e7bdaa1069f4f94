package com.github.Fennotia.circularslider.ui

import androidx.compose.ui.graphics.Color

// Default colours of the dial. DeepBlue is the percentage text on the dial's white centre.
val DeepBlue = Color(0xFF1A237E)
/**
 * Each value is 0xAARRGGBB, and alpha FF makes every colour opaque.
 */
val DullPurple = Color(0xFF6A5C8E)
val SkyBlue = Color(0xFF4FC3F7)
val TextWhite = Color(0xFFF5F5F5)
