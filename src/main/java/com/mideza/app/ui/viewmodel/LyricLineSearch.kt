package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.LyricLine

import kotlin.comparisons.compareValues

// ═══════════════════════════════════════════════════════════════════
// 歌詞工具函式
// ═══════════════════════════════════════════════════════════════════

/**
 * 二分查找：依時間戳查找歌詞行索引，未命中時回傳負的插入點。
 */
internal fun List<LyricLine>.binarySearchByTime(timeMs: Long): Int =
    binarySearch { compareValues(it.timeMs, timeMs) }
