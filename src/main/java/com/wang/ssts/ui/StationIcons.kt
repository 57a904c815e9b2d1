/*
 * Stores user-picked station icons as PNG files in a private folder. save reads the image size
 * first, decodes a power-of-two downsample, scales it so the longer side is at most MAX pixels,
 * then writes it under a random name and returns its file uri. Any failure along the way gives
 * null. cleanup deletes every file whose uri is not in the given list, comparing against the same
 * Uri.fromFile strings that save returns.
 */
package com.wang.ssts.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** 自定义电台图标的本地存储：压缩成小 png。 */
internal object StationIcons {
    private const val MAX = 512

    private fun dir(context: Context) =
        File(context.filesDir, "station-icons").apply { mkdirs() }

    /** 把选中的图压成 png 存起来，返回 `file://` uri；失败返回 null。 */
    fun save(context: Context, picked: Uri): String? = runCatching {
        val resolver = context.contentResolver
        // 先只读尺寸，按比例算出采样率
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(picked)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles sample while the next halving would still keep the longer side at or above MAX.
        // For example, 3000 px goes 1→2→4 and stops, since 3000/8 = 375 < 512, so it decodes at
        // about 750 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = resolver.openInputStream(picked)?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return null
        // 采样后再精确缩到 MAX 以内
        val scale = MAX.toFloat() / maxOf(bitmap.width, bitmap.height)
        // That 750 px is then scaled by 512/750 down to exactly 512; images already within MAX are
        // kept as decoded.
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        val file = File(dir(context), "${UUID.randomUUID()}.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Uri.fromFile(file).toString()
    }.getOrNull()

    /** 删掉不在 [inUse] 里的图标文件。 */
    fun cleanup(context: Context, inUse: List<String>) {
        val keep = inUse.toSet()
        dir(context).listFiles()?.forEach { file ->
            if (Uri.fromFile(file).toString() !in keep) file.delete()
        }
    }
}
