package com.wang.ssts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Book
import com.wang.ssts.core.Settings
import com.wang.ssts.plugin.Plugins

import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

/** 搜索页面状态 —— 搜索在这里进行，离开搜索页不会中断。 */
object SearchState {
    /**
     * Live input text; search() trims it and copies it into searchedKeyword, so later edits do not
     * change what loadMore and verify query.
     */
    var keyword by mutableStateOf("")
    var searching by mutableStateOf(false); private set
    /** 点过搜索后为 true：结果区显示（即便暂时为空） */
    var searched by mutableStateOf(false); private set
    /**
     * Shared by the search progress counter, the final summary and the verification countdown, so
     * whichever of these wrote last is what is shown.
     */
    var progressText by mutableStateOf<String?>(null); private set
    /** 每个可搜索的源各自的搜索结果 */
    val sources = mutableStateListOf<SourceSearch>()
    /** null 表示显示全部，否则按单个平台查看 */
    var filter by mutableStateOf<SourceSearch?>(null)
    /**
     * Keeps loadMore from starting a second page fetch while one is still running.
     */
    var loadingMore by mutableStateOf(false); private set
    var groupFilter by mutableStateOf<String?>(null)
        private set

    /** 当前选中的书源分组下的源；未选分组时为全部。 */
    val shown: List<SourceSearch>
        get() = groupFilter?.let { group ->
            sources.filter { it.entry.group == group }
        } ?: sources

    /** 按单个源查看；null 为全部。 */
    fun pickFilter(s: SourceSearch?) {
        filter = s
    }

    fun pickGroup(group: String?) {
        groupFilter = group
        // A new group can hide the single source being viewed, so the filter falls back to showing
        // all of shown rather than one source outside it.
        if (filter != null && filter !in shown) filter = null
    }

    /**
     * With a filter set, only that source's books; otherwise the books of shown concatenated in
     * source order.
     */
    val results: List<Book>
        get() = (filter?.books ?: shown.flatMap { it.books })

    /**
     * False while the first search runs. Without a filter, sources that found nothing do not
     * count, which matches how loadMore picks its targets.
     */
    val hasMore: Boolean
        get() = !searching && (filter?.hasMore ?: shown.any { it.books.isNotEmpty() && it.hasMore })

    private var searchedKeyword = ""
    private var job: Job? = null
    /**
     * MainScope runs on the main thread, and child launches inherit it, so counters like done and
     * the state fields are only touched there.
     */
    private val scope = MainScope()

    fun clear() {
        job?.cancel()
        searched = false; searching = false; progressText = null; filter = null
        sources.clear()
    }

    fun search() {
        val word = keyword.trim()
        if (word.isEmpty()) return

        // 排到搜索历史最前（去重），保留最近 20 条
        Settings.searchHistory.remove(word)
        // Moves the word to the front. For example, with 20 entries and a new word, the list grows
        // to 21 and the loop drops the oldest one.
        Settings.searchHistory.add(0, word)
        while (Settings.searchHistory.size > 20) Settings.searchHistory.removeAt(Settings.searchHistory.size - 1)
        Settings.save()

        // Stops the previous run before its sources are cleared, so it no longer writes progress
        // into this one.
        job?.cancel()
        searchedKeyword = word
        sources.clear()
        filter = null
        searched = true
        val enabled = Plugins.enabled.filter { it.source.searchable }
        if (enabled.isEmpty()) {
            searching = false
            progressText = "没有可搜索的源，请在“插件”中导入或启用"
            return
        }
        // One SourceSearch per source is added before any fetch starts, so every source is listed
        // from the beginning.
        sources += enabled.map { SourceSearch(it) }
        searching = true

        job = scope.launch {
            var done = 0
            // For example, with 5 sources this reads 0/5, then 3/5 after three finish, and becomes
            // null after the fifth until summarize() sets the totals.
            progressText = "正在搜索… 0/${enabled.size}"
            // 并发度由设置控制，至少为 1
            val throttle = Semaphore(Settings.searchConcurrency.coerceAtLeast(1))
            sources.toList().map { s ->
                    launch {
                        throttle.withPermit {
                            // Set only once a permit is held, so sources still waiting keep their
                            // earlier status.
                            s.status = SearchStatus.Loading
                            searchSource(s, word, 1)
                        }
                        done++
                        progressText = if (done < enabled.size) "正在搜索… $done/${enabled.size}" else null
                    }
                }.joinAll()
            // Reached only after every per-source child has finished.
            searching = false; summarize()
        }
    }

    private fun summarize() {
        // Counts all sources, not just the selected group.
        val failed = sources.count { it.status == SearchStatus.Failed }
        val total = sources.sumOf { it.books.size }
        val withResult = sources.count { it.books.isNotEmpty() }
        progressText = "共 $total 个结果，来自 $withResult 个源" +
            (if (failed > 0) "，$failed 个源失败" else "")
    }

    /** 抓取 [page] 页并合并进该平台结果（按 bookUrl 去重）。 */
    private suspend fun searchSource(s: SourceSearch, word: String, page: Int) {
        val source = s.entry.source
        try {
            // The setting is in seconds, so 15 becomes a 15000 ms limit.
            val result = withTimeout(Settings.searchTimeoutSeconds * 1000L) { io { source.search(word, page) } }
            s.page = page
            s.totalPage = result.totalPage
            // Removes books already present and repeats within the page. For example, existing {a}
            // and a page [a, b, b] add b once.
            val seen = s.books.map { it.bookUrl }.toSet()
            s.books += result.books.filter { it.bookUrl !in seen }.distinctBy { it.bookUrl }
            s.error = null
            s.status = when {
                s.books.isNotEmpty() -> SearchStatus.Done
                source.hasSearchVerification -> SearchStatus.NeedsVerification
                else -> SearchStatus.Empty
            }
        } catch (_: TimeoutCancellationException) {
            // Caught before CancellationException, which it extends, so a timeout fails only this
            // source instead of ending the whole search.
            s.status = SearchStatus.Failed; s.error = "超时"
        } catch (e: CancellationException) {
            // Real cancellation is rethrown so that clear() or a new search can stop the run.
            throw e
        } catch (e: Throwable) {
            s.status = if (source.hasSearchVerification) SearchStatus.NeedsVerification else SearchStatus.Failed
            s.error = e.message
            AppLog.e("[${s.entry.name}] 搜索失败", e)
        }
    }

    /** 加载下一页。 */
    fun loadMore() {
        if (!hasMore || loadingMore) return
        val word = searchedKeyword
        // 单独查看某源时只翻它，否则翻所有有结果且还有下一页的源。
        val targets = filter?.let { listOf(it) } ?: sources.filter { it.books.isNotEmpty() && it.hasMore }
        loadingMore = true
        scope.launch {
            try {
                val throttle = Semaphore(Settings.searchConcurrency.coerceAtLeast(1))
                targets.map { s ->
                        launch {
                            // searchSource updates s.page only on success, so a page that failed
                            // is requested again on the next call.
                            throttle.withPermit { searchSource(s, word, s.page + 1) }
                        }
                    }.joinAll()
            } finally {
                // In finally so the flag resets and the summary refreshes even if the fetches are
                // cancelled.
                loadingMore = false; summarize()
            }
        }
    }

    /**
     * 打开平台的搜索页让用户完成验证，验证完成后自动重搜原关键词；
     * 若仍需验证，按递增的等待时间倒计时后再重试。
     */
    fun verify(s: SourceSearch) {
        val source = s.entry.source
        val word = searchedKeyword
        scope.launch {
            val url = runCatching { io { source.searchVerificationUrl(word) } }.getOrDefault("")
            // A failed lookup or an empty URL opens nothing.
            if (url.isEmpty()) return@launch
            Nav.open(
                WebScreen(
                    title = "${s.entry.name} · 搜索验证",
                    url = url,
                    desktop = source.searchVerificationDesktop,
                    autoClose = true,
                    onClosed = {
                        scope.launch {
                            // With a delay of 5 the waits are 5, 16 and 20 seconds; with 30 they
                            // are 30, 30 and 30.
                            val delays = listOf(
                                source.searchDelaySeconds,
                                max(source.searchDelaySeconds, 16),
                                max(source.searchDelaySeconds, 20)
                            )
                            // Old books are cleared so the retry is judged Done only on fresh
                            // results.
                            s.books.clear(); s.error = null
                            for (delaySeconds in delays) {
                                var remaining = delaySeconds
                                // Counts down one second per step. A delay of zero or less retries
                                // at once.
                                while (remaining > 0) {
                                    progressText = "“${s.entry.name}”验证完成，网站限制搜索间隔，" +
                                            "$remaining 秒后自动重新搜索…"
                                    delay(1000)
                                    remaining--
                                }
                                progressText = "正在重新搜索“${s.entry.name}”…"
                                s.status = SearchStatus.Loading
                                searchSource(s, word, 1)
                                // Stops retrying once verification is no longer needed. After the
                                // third attempt the loop ends and the totals are shown anyway.
                                if (s.status != SearchStatus.NeedsVerification) break
                            }
                            summarize()
                        }
                    }
                )
            )
        }
    }
}
