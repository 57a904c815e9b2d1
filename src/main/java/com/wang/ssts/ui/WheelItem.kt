/*
 * Draws one row of a number wheel, styled by whether its index equals the shared selected value
 * and by the dim flag; the caller builds one WheelItem and invokes it with each row index.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/**
 * 数字滚轮的单项渲染：当前选中项用 titleLarge + Medium 字重，其余项用 bodyLarge
 * 并以降低透明度的 onSurfaceVariant 显示；dim 时选中项同样淡化。
 */
internal class WheelItem(
    private val unit: String,
    private val dim: Boolean,
    private val current: State<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reading current.value here subscribes the row to that State, so changing the selection
        // recomposes the rows.
        val selected = index == current.value
        // 选中项加大加粗，其它项淡出
        val textStyle = when {
            selected -> MaterialTheme.typography.titleLarge
            else -> MaterialTheme.typography.bodyLarge
        }
        val weight = when {
            selected -> FontWeight.Medium
            else -> FontWeight.Normal
        }
        // Three cases: selected and not dim gives full onSurface; selected and dim gives
        // onSurfaceVariant at 0.7 alpha; unselected gives 0.45 alpha whatever dim is.
        val color = when {
            selected && !dim -> MaterialTheme.colorScheme.onSurface
            else -> MaterialTheme.colorScheme.onSurfaceVariant
                .copy(alpha = if (selected) 0.7f else 0.45f)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(WHEEL_ITEM),
            contentAlignment = Alignment.Center
        ) {
            // The label is the index, a space, then unit, so index 12 with unit "min" reads "12
            // min".
            Text(
                text = "${index} $unit",
                style = textStyle,
                fontWeight = weight,
                color = color
            )
        }
    }
}
