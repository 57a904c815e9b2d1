/*
 * Renders the library screen, where a row of three tab titles switches between favorite books,
 * recently played books and downloaded books. Favorites and recent share one path: favorites are
 * filtered by a category selection kept in saveable state, then shown as RecordRow entries or an
 * empty-state message. Category edits from the chip bar and the dialogs go through Library, and
 * selection changes come back through onSelect, so the filter follows renames and deletions. The
 * downloaded tab is drawn by DownloadedList, which reads Downloads and asks for confirmation
 * before removing a book's downloads.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.PauseCircle
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.DownloadBook
import com.wang.ssts.core.DownloadStatus
import com.wang.ssts.core.Downloads
import com.wang.ssts.core.Library
import com.wang.ssts.core.Toasts
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins

// ============================== 书架 ==============================

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LibraryScreen() {
    // Tab index 0 is favorites, 1 is recent and 2 is downloaded, matching the title order below.
    // rememberSaveable keeps the chosen tab across configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        // 三个标题放在一行上面，做成标签页。只有选中的那个是大字，一眼就知道现在看的哪个
        Row(
            Modifier.padding(start = 16.dp, top = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The list index doubles as the tab value, so reordering these titles changes what
            // every `tab ==` check below means.
            listOf("书架", "最近播放", "已下载").forEachIndexed { i, title ->
                Text(
                    title,
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .combinedClickable { tab = i },
                    style = if (tab == i) MaterialTheme.typography.headlineSmall
                    else MaterialTheme.typography.titleMedium,
                    fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Normal,
                    color = if (tab == i) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The downloaded tab has its own layout and data source, so it returns early and none of
        // the category state or favorites logic below runs for it.
        if (tab == 2) {
            DownloadedList()
            return@Column
        }

        // 收藏的书可以按分类挑着看。分类没了的时候把筛选也清掉，列表不会突然变空
        val selected = rememberSaveable { mutableStateOf<String?>(null) }
        // The selection has three meanings: null is all books, the empty string is uncategorized,
        // and any other value is a category name. If a named category is no longer in
        // Library.categories, the selection falls back to null, while the empty string is never
        // reset.
        if (selected.value != null && selected.value != "" && selected.value !in Library.categories) {
            selected.value = null
        }
        // The chip bar shows only on the favorites tab and only when there is at least one
        // favorite, so an empty shelf shows just its empty state.
        if (tab == 0 && Library.favorites.isNotEmpty()) {
            CategoryBar(selected = selected.value, onSelect = { selected.value = it })
        }

        // 收藏按当前分类筛选，最近播放原样列出
        val list = if (tab == 0) {
            // With a null selection every favorite passes. With "" only books whose category is
            // empty pass, and with a name only exact matches pass.
            Library.favorites.filter { selected.value == null || it.category == selected.value }
        } else {
            Library.recent
        }
        // This case means favorites exist but none match the current chip, so it gets its own
        // message instead of the generic empty-shelf one.
        if (list.isEmpty() && tab == 0 && Library.favorites.isNotEmpty()) {
            EmptyState(
                icon = Icons.AutoMirrored.Rounded.LibraryBooks,
                title = "这个分类里还没有书",
                message = "长按书架上的书，选“移动到分类”。",
            )
            return@Column
        }
        // If we get here with an empty list, it is either an empty favorites shelf on tab 0 or an
        // empty recent list on tab 1.
        if (list.isEmpty()) {
            if (tab == 0) {
                EmptyState(
                    icon = Icons.AutoMirrored.Rounded.LibraryBooks,
                    title = "书架是空的",
                    message = "在书籍详情页点右上角的收藏，书就会出现在这里。",
                )
            } else {
                EmptyState(
                    icon = Icons.Rounded.History,
                    title = "还没有播放记录",
                    message = "听过的书会按时间排在这里，方便接着听。",
                )
            }
            return@Column
        }
        LazyColumn(
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            // Rows are keyed by record.key, so keys must be unique within the list. LazyColumn
            // rejects duplicate keys, and stable keys keep each row's menu state attached to its
            // book when the list reorders.
            items(list, key = { it.key }) { record ->
                RecordRow(record, tab == 0)
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecordRow(record: BookRecord, favoritesTab: Boolean) {
    // menu and askMove are per-row state, so each row opens its own long-press menu and its own
    // move dialog.
    var menu by remember { mutableStateOf(false) }
    var askMove by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onLongClick = { menu = true }, onClick = { Nav.openRecord(record) })
                .padding(start = 16.dp, top = 9.dp, bottom = 9.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(
                record.coverUrl, record.title, record.sourceId,
                Modifier
                    .width(54.dp)
                    .height(72.dp),
                radius = 8.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    record.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The subtitle uses the artist, or the author when the artist is blank, followed
                // by the plugin's name or a fallback label. Blank parts are dropped before
                // joining. For example, artist "", author "A" and a source named "S" give "A · S",
                // and if both the artist and the author are blank the result is just "S" with no
                // stray separator.
                Text(
                    listOf(record.artist.ifBlank { record.author }, Plugins.find(record.sourceId)?.name ?: "未知来源")
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
                Text(
                    record.progressText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // `===` checks identity, so this row counts as current only when Player holds this
            // exact BookRecord instance and has an episode loaded. A different instance with the
            // same key does not count.
            val current = Player.book === record && Player.currentEpisode != null
            val playing = current && Player.audible
            // For the current book the button toggles playback. For any other book it calls
            // Player.resume with this record.
            IconButton(
                onClick = { if (current) Player.toggle() else Player.resume(record) },
            ) {
                Icon(
                    if (playing) Icons.Rounded.PauseCircle else Icons.Rounded.PlayCircle,
                    if (playing) "暂停" else "继续播放",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // This is computed again inside the menu so the label reflects the player state at the
            // moment the menu is composed.
            val current = Player.book === record && Player.currentEpisode != null
            DropdownMenuItem(
                text = {
                    Text(
                        if (current) "回到播放"
                        else "继续播放",
                    )
                },
                onClick = {
                    menu = false
                    if (current) Player.toggle() else Player.resume(record)
                },
            )
            // On the favorites tab every row is a favorite, so the row always offers to remove it.
            // On the recent tab the offer depends on record.isFavorite.
            if (favoritesTab || record.isFavorite) {
                DropdownMenuItem(
                    text = { Text("取消收藏") },
                    onClick = { menu = false; Library.setFavorite(record, false) },
                )
            } else {
                DropdownMenuItem(
                    text = { Text("收藏") },
                    onClick = { menu = false; Library.setFavorite(record, true) },
                )
            }
            // Removing from recent is offered only on the recent tab, and moving to a category
            // only on favorites, because categories only filter the favorites list.
            if (!favoritesTab) {
                DropdownMenuItem(
                    text = { Text("从最近播放移除") },
                    onClick = { menu = false; Library.removeFromRecent(record) },
                )
            }
            if (favoritesTab) {
                DropdownMenuItem(
                    text = { Text("移动到分类") },
                    onClick = { menu = false; askMove = true },
                )
            }
        }
    }
    // The dialog sits outside the Box so it does not depend on the row's layout. Closing it only
    // clears askMove, since the dialog calls Library itself.
    if (askMove) MoveToCategoryDialog(record) { askMove = false }
}

// 书架顶上的分类条。点一下筛选，长按重命名/删除——删分类确认里写明不会删书
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CategoryBar(selected: String?, onSelect: (String?) -> Unit) {
    // Each pending dialog has its own state: adding for a new category, rename for the name being
    // edited, and toDelete for the name awaiting confirmation.
    var adding by remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<String?>(null) }
    var rename by remember { mutableStateOf<String?>(null) }
    var toDelete by remember { mutableStateOf<String?>(null) }
    // countOf counts only favorites, so the count in the delete message and the test for the
    // uncategorized chip ignore books that are only in recent.
    fun countOf(c: String) = Library.favorites.count { it.category == c }
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.padding(bottom = 4.dp),
    ) {
        // The "all" chip maps to a null selection and has no long-press menu, so it cannot be
        // renamed or deleted.
        item { CategoryChip("全部", selected == null, { onSelect(null) }) }
        // Category names are used as lazy keys, so two categories with the same name would clash.
        items(Library.categories, key = { it }) { name ->
            // 长按分类弹出重命名/删除
            Box {
                // `menuFor` holds the name whose menu is open, so at most one chip menu shows at a
                // time.
                CategoryChip(name, selected == name, { onSelect(name) }, { menuFor.value = name })
                DropdownMenu(expanded = menuFor.value == name, onDismissRequest = { menuFor.value = null }) {
                    DropdownMenuItem(
                        text = { Text("重命名") },
                        onClick = { menuFor.value = null; rename = name },
                    )
                    DropdownMenuItem(
                        text = { Text("删除") },
                        onClick = { menuFor.value = null; toDelete = name },
                    )
                }
            }
        }
        // The uncategorized chip appears only when categories exist and at least one favorite has
        // an empty category. Without categories, the "all" chip already shows the same books.
        if (Library.categories.isNotEmpty() && countOf("") > 0) {
            item { CategoryChip("未分类", selected == "", { onSelect("") }) }
        }
        item {
            IconButton(onClick = { adding = true }) {
                Icon(Icons.Rounded.Add, "新建分类")
            }
        }
    }

    if (adding) {
        CategoryNameDialog("新建分类", "", { adding = false }) { name ->
            if (Library.addCategory(name)) {
                adding = false
                // The trimmed name is selected, the same form the move dialog passes to
                // setCategory. On failure the dialog stays open with the typed text so it can be
                // corrected.
                onSelect(name.trim()) // 建完直接把这个分类选上
            } else Toasts.show("分类名不能为空，也不能和已有的重复")
        }
    }
    // The delegated var is copied into a local val so it can be smart-cast to non-null, and so the
    // confirm lambda keeps the old name even after rename changes.
    val editing = rename
    if (editing != null) {
        CategoryNameDialog("重命名分类", editing, { rename = null }) { name ->
            if (Library.renameCategory(editing, name)) {
                rename = null
                // If the renamed category was the active filter, the selection follows it to the
                // new name. Otherwise the check in LibraryScreen would see the old name missing
                // and reset the filter to all.
                if (selected == editing) onSelect(name.trim())
            } else Toasts.show("分类名不能为空，也不能和已有的重复")
        }
    }
    // This copies toDelete into a val, for the same smart-cast and capture reasons as editing
    // above.
    val victim = toDelete
    if (victim != null) {
        // Only the category is deleted here. The message quotes countOf for the victim, and a
        // filter pointing at the deleted category is reset to all.
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("删除分类") },
            text = { Text("删除“$victim”？里面的 ${countOf(victim)} 本书不会被删除，会变成未分类。") },
            confirmButton = {
                TextButton(onClick = {
                    Library.deleteCategory(victim)
                    toDelete = null
                    if (selected == victim) onSelect(null)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("取消") } },
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CategoryChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // 点过去的分类像按下的按钮一样涂实，没点的只留一圈框
    val shape = RoundedCornerShape(9.dp)
    // clip comes before background so the fill gets rounded corners. The clickable sits outside
    // the padding so the whole chip reacts, and a null onLongClick leaves the chip with no
    // long-press action.
    Text(
        text,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .border(
                1.dp,
                if (selected) Color.Transparent else MaterialTheme.colorScheme.outline,
                shape,
            )
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        style = MaterialTheme.typography.labelLarge,
        color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

@Composable
private fun CategoryNameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The text starts from initial, which is empty for a new category and the old name when
    // renaming.
    var name by remember { mutableStateOf(initial) }
    // Confirming does not close this dialog by itself. Each caller clears its own flag only when
    // the Library call succeeds, so a rejected name stays in the field.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(20) },
                placeholder = { Text("分类名字") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The dialog lists every category plus an uncategorized entry. Picking one moves the record and
 * closes the dialog, and creating a new category moves the record into it right away.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MoveToCategoryDialog(record: BookRecord, onDismiss: () -> Unit) {
    var adding by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动到分类") },
        text = {
            Column {
                (Library.categories + "").forEach { name ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .combinedClickable(onClick = {
                                Library.setCategory(record, name); onDismiss()
                            })
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            if (name.isEmpty()) "未分类" else name,
                            modifier = Modifier.weight(1f),
                            color = if (record.category == name) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface,
                        )
                        // The record's current category is highlighted and marked with a check,
                        // including the uncategorized entry when its category is "".
                        if (record.category == name) {
                            Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        },
        confirmButton = {
            // 新建完自动把当前这本放进去
            TextButton(onClick = { adding = true }) { Text("新建分类") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
    // On success the record goes into the trimmed new name and both dialogs close, because
    // onDismiss also closes the move dialog. On failure only a toast appears and the name dialog
    // stays open.
    if (adding) CategoryNameDialog("新建分类", "", { adding = false }) { name ->
        if (Library.addCategory(name)) {
            Library.setCategory(record, name.trim())
            adding = false
            onDismiss()
        } else Toasts.show("分类名不能为空，也不能和已有的重复")
    }
}

// ----- 已下载 -----

@Composable
private fun DownloadedList() {
    // The downloads are sorted by title on every recomposition, so the order does not depend on
    // the map's iteration order.
    val books = Downloads.books.values.sortedBy { it.title }
    // With no downloads the function returns before creating the toDelete state, so no dialog can
    // be pending.
    if (books.isEmpty()) {
        EmptyState(
            icon = Icons.Rounded.DownloadDone,
            title = "还没有下载",
            message = "在书的详情页点章节右边的下载按钮，或者在右上角菜单里选“下载全部章节”。下载好的章节没有网络也能听。",
        )
        return
    }
    // 删一本书的下载前要确认
    val toDelete = remember { mutableStateOf<DownloadBook?>(null) }
    LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Text(
                "CACHE",
                style = MaterialTheme.typography.labelSmall,
                letterSpacing = 1.8.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // Rows are keyed by the download book's key, which must be unique. The same key is passed
        // to itemsOf and removeBook.
        items(books, key = { it.key }) { book ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = DownloadedOpenBookAction(book))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cover and spacer are skipped together when there is no cover URL, so the title
                // starts at the row's padding.
                if (book.coverUrl.isNotBlank()) {
                    Cover(
                        book.coverUrl, book.title, book.sourceId,
                        Modifier.size(54.dp),
                        radius = 10.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        book.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Only items with status Done are counted, so episodes still downloading or
                    // failed do not add to the number shown.
                    Text(
                        "已下 ${Downloads.itemsOf(book.key).count { it.status == DownloadStatus.Done }} 集",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
                // The delete button only records which book to confirm. Nothing is removed until
                // the dialog's confirm button is pressed.
                IconButton(onClick = { toDelete.value = book }) {
                    Icon(Icons.Rounded.Delete, "删除本书下载")
                }
            }
        }
    }
    // This is read into a val so the dialog and its confirm action refer to one non-null book.
    val victim = toDelete.value
    if (victim != null) {
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = { Text("删除下载") },
            text = {
                Text("删除《${victim.title}》已下载的全部章节？正在下载的也会取消。书架和播放进度不受影响。")
            },
            confirmButton = {
                TextButton(onClick = {
                    Downloads.removeBook(victim.key)
                    toDelete.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { Text("取消") } },
        )
    }
}
