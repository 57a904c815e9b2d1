/*
 * Draws the aggregated search screen from the shared SearchState object and from Settings, so
 * every value is read again on each recomposition and every change is written back through
 * SearchState's properties and methods. A rounded text field edits the keyword, and the search
 * runs from either the keyboard's search action or a history chip. Before the first search, the
 * history appears where the results would be. After a search, the screen shows up to three chip
 * rows (groups, sources with hits, and sources needing verification), then a progress line, then
 * either the result list or an empty state. SearchHistory also clears Settings.searchHistory and
 * then calls Settings.save().
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.wang.ssts.core.Settings

@Composable
fun SearchScreen() {
    // SearchState is used as a single shared object rather than being created or remembered per
    // composition, so all state below lives outside this composable.
    val s = SearchState
    val focus = LocalFocusManager.current

    // Clearing focus first dismisses the soft keyboard before the search starts. The keyboard's
    // search action and a tapped history chip both go through this helper.
    fun submit() {
        focus.clearFocus()
        s.search()
    }

    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextField(
            value = s.keyword,
            onValueChange = { s.keyword = it },
            singleLine = true,
            placeholder = { Text("搜索书名、作者") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            trailingIcon = {
                if (s.keyword.isNotEmpty() || s.searched) {
                    // The close button shows while there is text or after a search has run.
                    // Tapping it empties the keyword before calling clear().
                    IconButton(onClick = {
                        s.keyword = ""
                        s.clear()
                    }) { Icon(Icons.Rounded.Close, "清空") }
                }
            },
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHighest,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            shape = CircleShape,
            // 软键盘以“搜索”方式提交
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { submit() }),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )

        // Until a search has run, history replaces the results. The return@Column skips the filter
        // rows, the progress line and the list.
        if (!s.searched) {
            SearchHistory(onPick = {
                s.keyword = it
                submit()
            })
            return@Column
        }

        // 统计某个分组（null 为全部）下各来源的结果数
        fun count(group: String?): Int =
            s.sources.filter { group == null || it.entry.group == group }.sumOf { it.books.size }

        // 按分组筛选条
        if (Settings.groups.isNotEmpty() && s.sources.any { it.books.isNotEmpty() }) {
            // This runs during composition. A stored group filter that is no longer in
            // Settings.groups is reset to null, so the row never shows a selection that has no
            // chip. The empty string is kept because it is the chip for ungrouped sources.
            s.groupFilter?.let {
                if (it != "" && it !in Settings.groups) s.pickGroup(null)
            }
            // Chip order is "全部", then each configured group, then the ungrouped chip. The counts
            // come from count(), which sums book counts over all sources in the group, not only
            // the shown ones.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    FilterChip(
                        selected = s.groupFilter == null,
                        onClick = { s.pickGroup(null) },
                        label = { Text("全部 (${count(null)})") },
                    )
                }
                // 空字符串代表未分组的来源
                items(Settings.groups.toList() + "", key = { "g:$it" }) { g ->
                    FilterChip(
                        selected = s.groupFilter == g,
                        onClick = { s.pickGroup(g) },
                        label = {
                            val name = g.ifEmpty { "未分组" }
                            Text("$name (${count(g)})")
                        },
                    )
                }
            }
        }

        // 来源筛选条：只列出命中过书的来源；「需验证」的来源放在下面那一行。
        s.shown.filter { it.books.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { list ->
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This "全部" chip clears only the source filter. Its label still uses count(null),
                // so it shows the total across all sources even when a group filter narrows the
                // chips after it.
                item {
                    FilterChip(
                        selected = s.filter == null,
                        onClick = { s.pickFilter(null) },
                        label = { Text("全部 (${count(null)})") },
                    )
                }
                // Chips are keyed by entry.id. A chip is selected when s.filter equals that source
                // object.
                items(list, key = { it.entry.id }) { src ->
                    FilterChip(
                        selected = s.filter == src,
                        onClick = { s.pickFilter(src) },
                        label = { Text("${src.entry.name} (${src.books.size})") },
                    )
                }
            }
        }

        // Sources awaiting verification get their own row even with no books. Tapping one opens
        // its verification page (SearchState.verify).
        s.sources.filter { it.status == SearchStatus.NeedsVerification }
            .takeIf { it.isNotEmpty() }?.let {
                // This row is listed from s.sources, not s.shown, so it appears whenever any
                // source has the NeedsVerification status, whether or not it found books or
                // matches the filters.
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The item value is ignored. SearchAssistChipItem gets the whole list and the
                    // shared state, and it is called with the item scope and index i.
                    itemsIndexed(it, key = { _, src -> src.entry.id }) { i, _ ->
                        SearchAssistChipItem(it, s)(this, i)
                    }
                }
            }

        // The progress line appears only while progressText is non-null. The spinner shows only
        // while searching, so the final text can stay on screen without it.
        s.progressText?.let { text ->
            Row(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (s.searching) CircularProgressIndicator(
                    Modifier
                        .padding(end = 8.dp)
                        .size(14.dp), strokeWidth = 2.dp
                )
                Text(
                    text,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Reading results once keeps the emptiness check, the item list and the key lambda working
        // on the same list within one composition.
        val results = s.results
        if (results.isEmpty()) {
            // No empty state is shown while a search is still running. The message is chosen in
            // order: pending verification first, then failures, then a generic hint. For example,
            // two failed sources A and B produce two lines, "A：error" and "B：error".
            if (!s.searching) {
                val failed = s.sources.filter { it.status == SearchStatus.Failed }
                EmptyState(
                    Icons.Rounded.SearchOff, "没有找到相关内容",
                    when {
                        s.sources.any { it.status == SearchStatus.NeedsVerification } ->
                            "有的源需要先完成人机验证，点上面的“验证”试试。"

                        failed.isNotEmpty() ->
                            failed.joinToString("\n") { "${it.entry.name}：${it.error}" }

                        else ->
                            "换个关键词试试"
                    }
                )
            }
        } else {
            // 切换筛选时结果列表回到顶部
            val listState = rememberLazyListState()
            // The effect is keyed on both filters, so changing either one restarts it and jumps
            // the list to index 0. It also runs when this branch first enters composition.
            LaunchedEffect(s.filter, s.groupFilter) { listState.scrollToItem(0) }
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Keys join source id and book URL, so the same URL returned by two sources stays
                // two distinct rows. LazyColumn requires unique keys, and a repeated pair would
                // fail at runtime.
                // SearchBookItem draws the BookRow (opens the book) and loads more near the end.
                itemsIndexed(results, { _, b -> "${b.sourceId}|${b.bookUrl}" }) { i, _ ->
                    SearchBookItem(results, results, s)(this, i)
                }
                // While more results load, one extra spinner item sits after the last book. It has
                // no key, so it uses its position.
                if (s.loadingMore) item {
                    Box(Modifier.fillMaxWidth(), Alignment.Center) {
                        CircularProgressIndicator(
                            Modifier
                                .padding(16.dp)
                                .size(28.dp), strokeWidth = 3.dp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the intro empty state when there is no history. Otherwise it shows a header with a clear
 * button and the past keywords as wrapping chips. A tapped chip hands its keyword to onPick, which
 * sets it and submits.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SearchHistory(onPick: (String) -> Unit) {
    val history = Settings.searchHistory
    if (history.isEmpty()) {
        EmptyState(Icons.Rounded.Search, "聚合搜索", "同时搜索所有已启用的听书源，结果可以按源筛选。")
        return
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "搜索历史", modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            // The history collection is cleared in place and Settings.save() is called right
            // after, in that order.
            TextButton(onClick = { history.clear(); Settings.save() }) { Text("清空") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the order in which Settings.searchHistory iterates. FlowRow wraps them
            // onto new lines when a row is full.
            for (kw in history) {
                SuggestionChip(onClick = { onPick(kw) }, label = { Text(kw) })
            }
        }
    }
}
