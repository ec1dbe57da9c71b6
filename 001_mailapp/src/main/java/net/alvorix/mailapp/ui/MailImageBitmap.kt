package net.alvorix.mailapp.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Loads the bitmap for the mail image at [src]. */
internal suspend fun fetchMailImage(src: String): ImageBitmap? = fetchImage(src)
