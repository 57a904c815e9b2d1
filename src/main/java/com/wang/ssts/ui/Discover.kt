/*
 * Builds the discover screen: a header with the current source's name and a source switcher, then
 * a spinner, an empty state, or category menus, tabs and a paged book grid. Every piece of data
 * and every action goes through the shared DiscoverState, which the UI reads on each composition
 * and calls on user input (select, selectMenu, selectTab, search, clearSearch, refresh, loadMore,
 * verifySearch). Local remembered state holds only three things: whether the picker sheet is open,
 * whether the search field is expanded, and the draft keyword. SourcePicker is the bottom sheet
 * opened from the header, and SourceAvatar draws a name's first character in a tinted box.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.CategoryTab
import com.wang.ssts.core.Settings
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.plugin.SourceEntry

/**
 * Entry composable for discovery; it keeps no data of its own apart from the three local UI flags
 * below.
 */
@Composable
fun DiscoverScreen() {
    val state = DiscoverState
    val sites = state.sources
    // Keys are compared with equals, so toList() takes a snapshot of the plugin list and the
    // effect re-runs ensureSource only when the source ids or the plugin list actually change in
    // content.
    LaunchedEffect(sites.map { it.id }, Plugins.plugins.toList()) {
        state.ensureSource()
    }

    // Set by tapping the source name and cleared by both the sheet's dismiss and pick callbacks at
    // the bottom of this function.
    var showPicker by remember { mutableStateOf(false) }
    // 站内检索：搜索框是否展开与关键词；换源或退出搜索后收起、清空。
    var searching by remember { mutableStateOf(false) }
    var keyword by remember { mutableStateOf("") }
    val current = state.source
    // This also runs on first composition; it only resets while no query is active, so an ongoing
    // search keeps its field and keyword open.
    LaunchedEffect(current, state.query) {
        if (state.query == null) { searching = false; keyword = "" }
    }

    Column(Modifier.fillMaxSize()) {
        // —— 顶部：源名 + 切换 + 布局开关 + 刷新 ——
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the name area take all width left after the icon buttons; the Text
            // inside uses fill = false so a long name ellipsizes instead of pushing the arrow out.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Row(
                    Modifier
                        .clip(MaterialTheme.shapes.small)
                        .clickable(enabled = sites.isNotEmpty()) { showPicker = true }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to a generic title when no source is selected.
                    Text(
                        current?.name ?: "发现",
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // The arrow appears under the same condition that enables the clickable above,
                    // so it is never shown on a dead control.
                    if (sites.isNotEmpty()) {
                        Icon(Icons.Rounded.KeyboardArrowDown, "切换听书源",
                            Modifier.padding(start = 2.dp))
                    }
                }
            }
            // 仅当源支持搜索时显示搜索按钮。
            if (current?.source?.searchable == true) {
                // Closing clears both the local keyword and the state's search so the category
                // view returns; opening only shows the field, and nothing is fetched until the IME
                // search action.
                IconButton(onClick = {
                    if (searching) { searching = false; keyword = ""; state.clearSearch() }
                    else searching = true
                }) {
                    Icon(
                        if (searching) Icons.Rounded.Close else Icons.Rounded.Search,
                        if (searching) "退出搜索" else "在这个源里搜索",
                    )
                }
            }
            if (current != null) {
                // Flips and persists the layout flag at once; the icon shows the layout a tap
                // switches to, so list mode shows the grid icon.
                IconButton(onClick = {
                    Settings.discoverList = !Settings.discoverList; Settings.save()
                }) {
                    Icon(
                        if (Settings.discoverList) Icons.Rounded.GridView else Icons.Rounded.ViewList,
                        if (Settings.discoverList) "网格" else "列表",
                    )
                }
                // Available only with a selected source, like the layout toggle.
                IconButton(onClick = { state.refresh() }) {
                    Icon(Icons.Rounded.Refresh, "刷新")
                }
            }
        }

        // —— 内容区：插件列表未加载完时显示加载中 ——
        if (!Plugins.loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Early return from the Column only; the SourcePicker call after the Column still
            // runs.
            return@Column
        }

        // Plugins are loaded at this point but no source is selected, so only the import prompt is
        // shown.
        if (current == null) {
            EmptyState(
                Icons.Rounded.Explore,
                "还没有听书源",
                "程序本身不带任何内容，所有听书源都来自插件。\n到“插件”页导入 zip 插件包后，这里就可以按分类浏览了。",
                "去导入插件",
            ) { Nav.switchTab(3) }
            return@Column
        }

        // 只有内置电台时提示去导入插件。
        if (Plugins.onlyBuiltinRadio) ImportHint("去导入") { Nav.switchTab(3) }

        // 站内检索行
        if (searching) {
            // Remembered inside the searching branch, so a new requester is made each time the
            // field opens.
            val focus = remember { FocusRequester() }
            val keyboard = LocalSoftwareKeyboardController.current
            // The submitted keyword is passed as typed; the keyboard is hidden before the search
            // starts.
            OutlinedTextField(
                value = keyword, onValueChange = { keyword = it },
                placeholder = { Text("在“${state.source?.name.orEmpty()}”里搜索") },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    keyboard?.hide(); state.search(keyword)
                }),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
                    .focusRequester(focus),
            )
            // Keyed on Unit, so this fires once each time the field enters composition, and it
            // grabs focus only when no search result is showing yet.
            LaunchedEffect(Unit) { if (state.query == null) focus.requestFocus() }
        }

        // 顶部分类条（搜索中隐藏）
        if (state.query == null && state.menus.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The selection highlight compares list positions with state.menuIndex, not menu
                // identity.
                val menus = state.menus
                itemsIndexed(menus) { i, menu ->
                    val sel = i == state.menuIndex
                    Text(
                        text = menu.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = if (sel) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .clip(MaterialTheme.shapes.small)
                            .clickable { state.selectMenu(i) }
                            .padding(vertical = 8.dp),
                    )
                }
            }
        }
        // 二级标签条：当前分类有多个标签时显示
        val tabs: List<CategoryTab> = state.menus.getOrNull(state.menuIndex)?.tabs ?: emptyList()
        // getOrNull makes an out-of-range menuIndex or an empty menu list give no tabs, which
        // hides this bar.
        if (state.query == null && tabs.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) { itemsIndexed(tabs) { i, tab ->
                val sel = i == state.tabIndex
                Text(
                    text = tab.title,
                    color = if (sel) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .clickable { state.selectTab(i) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            } }
        }

        Box(Modifier.fillMaxSize()) {
            val error = state.error
            when {
                // Branch order matters: loading wins over any error, and the login, verification
                // and no-result cases are tested before the generic error. Each error case needs
                // an empty book list, so an error while books are already shown falls through to
                // the grid.
                state.loading -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    // Optional hint under the spinner; nothing extra shows when it is null.
                    val waiting = state.waitText
                    if (waiting != null) {
                        Text(waiting, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(start = 32.dp, top = 14.dp, end = 32.dp))
                    }
                }
                // 站点要求登录、尚未登录 → 引导去登录。
                error != null && state.books.isEmpty() && error.contains("登录")
                        && !state.source?.source?.loginUrl.isNullOrEmpty() ->
                    EmptyState(Icons.Rounded.Person, "未登录",
                        "登录“${state.source?.name.orEmpty()}”后才能看这里的内容。", "去登录") {
                        // If the source was cleared in the meantime, nothing opens; after login
                        // the callback reloads the current view.
                        state.source?.let { Nav.open(loginScreen(it) { state.refresh() }) }
                    }
                // 可能要过人机验证：提供“去验证”一键入口，验证完回来自动重搜。
                error != null && state.books.isEmpty() && state.needsVerification ->
                    EmptyState(Icons.Rounded.Search, "可能需要验证",
                        "$error\n这个源搜索前有时要先通过网站的人机验证，验证完会自动重新搜索。",
                        "去验证") { state.verifySearch() }
                // 站内搜不到：提示并可返回分类。
                error != null && state.books.isEmpty() && state.query != null &&
                    error.startsWith("没有搜到") ->
                    EmptyState(Icons.Rounded.Search, "没有结果", error,
                        "返回分类") {
                        // Same three resets as closing search from the header, so the category
                        // bars reappear.
                        searching = false; keyword = ""; state.clearSearch()
                    }
                // Generic fallback; the title reads as a search failure when a query is active and
                // as a load failure otherwise.
                error != null && state.books.isEmpty() ->
                    EmptyState(
                        Icons.Rounded.WifiOff,
                        if (state.query != null) "搜索失败" else "加载失败",
                        error,
                        "重试",
                    ) { state.refresh() }
                else -> {
                    // 换源 / 分类 / 搜索 时回到顶部（列表或网格都适用）。
                    val gridState = rememberLazyGridState()
                    // The grid state lives only in this branch, so after a loading or error screen
                    // a fresh state starts at the top anyway; this effect covers changes made
                    // while the grid stays on screen.
                    LaunchedEffect(state.source, state.menuIndex, state.tabIndex, state.query) {
                        gridState.scrollToItem(0, 0)
                    }
                    // 列表：单列；网格：自适应。
                    val list = Settings.discoverList
                    // Adaptive fits as many columns of at least 104dp as the width allows: on
                    // 336dp usable width with 6dp spacing, (336+6)/(104+6) gives 3 columns.
                    LazyVerticalGrid(
                        state = gridState,
                        columns = if (list) GridCells.Fixed(1) else GridCells.Adaptive(104.dp),
                        verticalArrangement = Arrangement.spacedBy(if (list) 0.dp else 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        // 列表只留底部 16dp；网格四周留白。
                        contentPadding = if (list) PaddingValues(bottom = 16.dp)
                                         else PaddingValues(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 16.dp),
                    ) {
                        // Lazy item keys must be unique, so books must not hold two entries with
                        // the same bookUrl.
                        itemsIndexed(state.books, key = { _, b -> b.bookUrl }) { _, book ->
                            val pick = { Nav.openBook(book) }
                            if (list) BookRow(book, onClick = pick)
                            else BookCard(book, onClick = pick)
                        }
                        // 网格底部单元插哨兵：进可视区自动加载下一页。
                        if (state.hasMore || state.loadingMore) item(span = { GridItemSpan(maxLineSpan) }) {
                            // Runs when the sentinel scrolls into view and again whenever a page
                            // grows the list while it stays visible, so short pages keep loading
                            // until the sentinel leaves view or both hasMore and loadingMore are
                            // false.
                            LaunchedEffect(DiscoverState.books.size) { DiscoverState.loadMore() }
                            Row(Modifier.fillMaxWidth().padding(16.dp),
                                horizontalArrangement = Arrangement.Center) {
                                CircularProgressIndicator(
                                    Modifier.size(22.dp), strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }

    // ── 切换听书源 ──
    if (showPicker) SourcePicker(
        sites, current,
        onDismiss = { showPicker = false },
        onPick = { showPicker = false; state.select(it) },
    )
}

// ── 听书源选择（顶部点名称弹出）──
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SourcePicker(
    sources: List<SourceEntry>,
    current: SourceEntry?,
    onDismiss: () -> Unit,
    onPick: (SourceEntry) -> Unit,
) {
    // Swiping the sheet away or tapping outside calls onDismiss; the caller must clear its flag,
    // or the sheet would be composed again.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            "切换听书源",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Ids serve as lazy keys and as the selection test; with no current source, no row is
            // highlighted.
            items(sources, key = { it.id }) { src ->
                val sel = src.id == current?.id
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onPick(src) }
                        .background(
                            if (sel) MaterialTheme.colorScheme.secondaryContainer
                            else Color.Transparent,
                        )
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 30dp passed here is applied before SourceAvatar's own size(36.dp), so
                    // the outer constraint wins and the avatar is 30dp.
                    SourceAvatar(src.name, Modifier.size(30.dp))
                    Text(
                        src.name,
                        modifier = Modifier.padding(start = 14.dp),
                        color = if (sel) MaterialTheme.colorScheme.onSecondaryContainer
                                else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

/**
 * Defaults to 36dp when the caller passes no size, since the caller's modifier comes first in the
 * chain.
 */
@Composable
fun SourceAvatar(name: String, modifier: Modifier = Modifier) {
    Box(
        modifier.size(36.dp).clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        // Shows only the first character of the name; an empty name gives an empty box.
        Text(
            name.take(1),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
