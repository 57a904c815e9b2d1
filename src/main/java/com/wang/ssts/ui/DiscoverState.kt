/*
 * Holds the discover screen's browsing state as Compose snapshot state in a process-wide object,
 * so the UI recomposes as fields change and the browsing position survives leaving the screen.
 * Choosing a source through select clears everything and fetches that source's category menus,
 * which then lead into loadTab and loadPage to fill the shared books list page by page. search
 * switches the same list into search mode, where runSearch tracks searchPage and searchTotal
 * instead of nextUrl. Every fetch runs in scope and is kept in menuJob or listJob, and a new
 * request cancels the previous one. verifySearch opens a verification page and, once it closes,
 * retries the search after growing waits.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Book
import com.wang.ssts.core.CategoryMenu
import com.wang.ssts.core.Settings
import com.wang.ssts.core.Toasts
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.plugin.SourceEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 发现（分类浏览）的会话状态，应用级单例，进程存活期间保留浏览位置。 */
object DiscoverState {

    /**
     * MainScope runs on the main dispatcher, so the coroutines here write the state fields from
     * the main thread.
     */
    private val scope = MainScope()
    /**
     * The menu fetch for the current source; select and search cancel it, so a late menu reply
     * cannot switch back to category browsing.
     */
    private var menuJob: Job? = null
    /**
     * The one page or search request in flight; each new load and the verification retry cancel it
     * before replacing it.
     */
    private var listJob: Job? = null

    /** 可浏览的源（参与发现的启用源）。 */
    val sources: List<SourceEntry>
        get() = Plugins.enabled.filter { it.source.discoverable }

    /** 当前浏览的源。null 表示还没选择或没有可用源。 */
    var source by mutableStateOf<SourceEntry?>(null)
        private set

    /** 当前源的分类菜单。 */
    var menus by mutableStateOf<List<CategoryMenu>>(emptyList())
        private set
    /**
     * Indices into menus and that menu's tabs; loadTab returns without loading when either index
     * is out of range.
     */
    var menuIndex by mutableIntStateOf(0)
        private set
    var tabIndex by mutableIntStateOf(0)
        private set

    /**
     * Shared by browsing and search results; every page is filtered by bookUrl against this list
     * before appending, so its entries stay unique.
     */
    val books: SnapshotStateList<Book> = mutableStateListOf<Book>()
    var loading by mutableStateOf(false)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** 非 null 表示“搜索”模式（搜索结果按页追加进同一个列表）。 */
    var query by mutableStateOf<String?>(null)
        private set

    /**
     * Browsing-mode cursor; null means there is no further category page.
     */
    private var nextUrl: String? = null
    /**
     * Search-mode cursor: the last loaded page and the last page believed to exist, compared by
     * hasMore.
     */
    private var searchPage = 1
    private var searchTotal = 1

    /** 还有没加载的内容：浏览模式靠“下一页地址”，搜索模式靠“有没有翻到最后一页”。 */
    val hasMore: Boolean
        get() = if (query != null) searchPage < searchTotal else nextUrl != null

    /** 搜索没有结果或失败时，源支持搜索验证则为 true，界面据此提供验证入口。 */
    var needsVerification by mutableStateOf(false)
        private set
    /** 非 null = 遵守站点搜索间隔的等待文案。 */
    var waitText by mutableStateOf<String?>(null)
        private set

    /** 确保有一个可用源：当前源仍可用则保留，否则按上次浏览的源查找，找不到用第一个可发现源。 */
    fun ensureSource() {
        val available = sources
        val cur = source
        // The current entry is kept only if the list still holds this exact instance, not just the
        // same id, so a replaced entry with the same id is selected again and reloaded.
        if (cur != null && available.any { it.id == cur.id && it === cur }) return
        // Prefers the current id, then the remembered one; remember = false keeps this automatic
        // choice from overwriting the saved setting.
        val preferred = available.firstOrNull { it.id == (cur?.id ?: Settings.lastDiscoverSource) }
            ?: available.firstOrNull()
        select(preferred, remember = false)
    }

    fun select(entry: SourceEntry?, remember: Boolean = true) {
        source = entry
        // All state is reset before the null check, so select(null) leaves an empty screen with
        // nothing loading.
        menuJob?.cancel()
        listJob?.cancel()
        menus = emptyList()
        books.clear()
        nextUrl = null
        error = null
        loading = false
        loadingMore = false
        query = null
        needsVerification = false
        waitText = null
        if (entry == null) return
        if (remember) {
            Settings.lastDiscoverSource = entry.id
            Settings.save()
        }
        // loading stays true across the menu fetch; loadPage's finally clears it once the first
        // tab loads, or the branches below clear it when there are no menus or the fetch fails.
        loading = true
        menuJob = scope.launch {
            try {
                menus = io { entry.source.categoryMenus() }
                menuIndex = 0
                tabIndex = 0
                if (menus.isEmpty()) {
                    loading = false
                    error = "这个源没有分类"
                } else {
                    loadTab()
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled fetch is not reported as a load failure.
                throw e
            } catch (e: Throwable) {
                loading = false
                error = "加载分类失败：${e.message}"
                AppLog.e("[${entry.name}] 加载分类失败", e)
            }
        }
    }

    fun refreshSource() = select(source, remember = false)

    fun selectMenu(index: Int) {
        menuIndex = index
        tabIndex = 0
        loadTab()
    }

    fun selectTab(index: Int) {
        tabIndex = index
        loadTab()
    }

    fun refresh() {
        // In search mode a refresh reruns page 1 of the query; otherwise it fetches the menus
        // again if none arrived, else reloads the current tab.
        query?.let { search(it); return }
        if (menus.isEmpty()) select(source, remember = false) else loadTab()
    }

    private fun loadTab() {
        val tab = menus.getOrNull(menuIndex)?.tabs?.getOrNull(tabIndex) ?: return
        query = null
        needsVerification = false
        waitText = null
        books.clear()
        nextUrl = null
        loadPage(tab.url, first = true)
    }

    fun loadMore() {
        // Ignored while any request runs, so repeated scroll triggers cannot start overlapping
        // page loads.
        if (loading || loadingMore) return
        if (query != null) { // 搜索模式：搜索结果的下一页
            if (searchPage < searchTotal) loadSearch(searchPage + 1)
            return
        }
        val url = nextUrl ?: return
        loadPage(url, first = false)
    }

    /** 搜索（本源内）。空关键词视为取消搜索回到分类浏览。 */
    fun search(keywords: String) {
        val q = keywords.trim()
        if (q.isEmpty()) { clearSearch(); return }
        menuJob?.cancel() // 分类菜单请求晚到时会切回分类浏览，覆盖搜索结果
        query = q
        books.clear()
        nextUrl = null
        loadSearch(1)
    }

    fun clearSearch() {
        if (query == null) return
        query = null
        if (menus.isEmpty()) select(source, remember = false) else loadTab()
    }

    private fun loadPage(url: String, first: Boolean) {
        val current = source ?: return
        listJob?.cancel()
        if (first) loading = true else loadingMore = true
        error = null
        listJob = scope.launch {
            try {
                val page = io { current.source.categoryPage(url) }
                // HashSet.add returns false for a bookUrl already listed or repeated within this
                // page, so only new books are appended.
                val seen = books.asSequence().map { it.bookUrl }.toHashSet()
                books.addAll(page.books.filter { seen.add(it.bookUrl) })
                // 没有下一页、或下一页就是这一页则停止加载
                nextUrl = page.nextUrl?.takeIf { page.hasMore && it != url }
                // Only the first page reports an empty category; a later page that adds nothing
                // just appends nothing.
                if (first && books.isEmpty()) error = "这个分类下没有内容"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = "加载失败：${e.message}"
                AppLog.e("[${current.name}] 加载分类页失败", e)
            } finally {
                // A cancelled request leaves the flags to the request or source that replaced it.
                if (isActive) {
                    loading = false
                    loadingMore = false
                }
            }
        }
    }

    private fun loadSearch(page: Int) {
        val current = source ?: return
        val q = query ?: return
        listJob?.cancel()
        listJob = scope.launch {
            runSearch(current, q, page)
        }
    }

    /** 执行一页搜索，结果去重后追加进列表。 */
    private suspend fun runSearch(entry: SourceEntry, q: String, page: Int) {
        if (page == 1) loading = true else loadingMore = true
        error = null
        needsVerification = false
        try {
            val result = io { entry.source.search(q, page) }
            val seen = books.asSequence().map { it.bookUrl }.toHashSet()
            val fresh = result.books.filter { seen.add(it.bookUrl) }
            books.addAll(fresh)
            searchPage = page
            // 去重后没有新增 = 已经翻完，不再加载下一页
            searchTotal = if (fresh.isEmpty()) page else maxOf(result.totalPage, page)
            if (page == 1 && books.isEmpty()) {
                error = "没有搜到“$q”"
                needsVerification = entry.source.hasSearchVerification
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error = "搜索失败：${e.message}"
            // searchPage still holds the last page that loaded, so hasMore becomes false.
            if (page > 1) searchTotal = searchPage // 防止继续加载下一页
            else needsVerification = entry.source.hasSearchVerification
            AppLog.e("[${entry.name}] 搜索失败", e)
        } finally {
            if (currentCoroutineContext().isActive) {
                loading = false
                loadingMore = false
            }
        }
    }

    /**
     * 打开当前搜索的站点验证页面；用户走完验证关掉后自动重试搜索。
     */
    fun verifySearch() {
        val current = source ?: return
        val q = query ?: return
        scope.launch {
            // A failed address lookup is treated the same as a source that returns no address.
            val url = runCatching { io { current.source.searchVerificationUrl(q) } }.getOrDefault("")
            if (url.isEmpty()) {
                Toasts.show("这个源没有给出验证页面的地址")
                return@launch
            }
            Nav.open(
                WebScreen(
                    title = "${current.name} · 搜索验证",
                    url = url,
                    desktop = current.source.searchVerificationDesktop,
                    clearCookies = true,
                    onClosed = {
                        if (source === current && query == q) {
                            // Retries only if the user is still on the same source and query;
                            // otherwise closing the page does nothing.
                            listJob?.cancel()
                            // 按源的搜索间隔倒计时后重新搜索；仍需验证时逐次加长间隔再试
                            listJob = scope.launch {
                                try {
                                    books.clear()
                                    val unit = current.source.searchDelaySeconds
                                    // Example: a 5-second interval gives waits of 5, 16 and 20
                                    // seconds; a 30-second interval gives three waits of 30
                                    // seconds.
                                    for (seconds in listOf(unit, maxOf(unit, 16), maxOf(unit, 20))) {
                                        loading = true
                                        error = null
                                        needsVerification = false
                                        for (remaining in seconds downTo 1) {
                                            waitText = "验证完成，网站限制搜索间隔，${remaining} 秒后自动重新搜索…"
                                            delay(1000)
                                        }
                                        waitText = "正在重新搜索…"
                                        runSearch(current, q, 1)
                                        // Stops after the first attempt that no longer asks for
                                        // verification, whether it found books or failed another
                                        // way; after three attempts it stops, leaving runSearch's
                                        // error on screen.
                                        if (!needsVerification) return@launch
                                    }
                                } finally {
                                    waitText = null
                                    // waitText is always cleared, but loading only when this job
                                    // was not cancelled by a newer request that now owns the flag.
                                    if (isActive) loading = false
                                }
                            }
                        }
                    },
                ),
            )
        }
    }
}
