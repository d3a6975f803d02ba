package com.mideza.app.ui.screens

/* ──────────────────────── Preference option helpers ─────────────────────── */

data class PrefOption(
    val id: String,
    val label: String,
    val emoji: String = "",
    val aliases: List<String> = emptyList()
)
