/*
 * Guesses a language code from a song's title and artist joined by a space. Regex checks run in a
 * fixed order, the first match wins, and en is the fallback. Single-script character classes go
 * first, then the Japanese, Korean and Vietnamese patterns, which also list names, then a
 * CJK-ideograph check refined by dialect keywords. LANG_DISPLAY maps codes to labels and includes
 * es, fr and de, which detectLanguage never returns.
 */
package com.mideza.app.utils

object LanguageDetector {
    private val THAI_RE = Regex("[\\u0E00-\\u0E7F]")
    private val CYRILLIC_RE = Regex("[\\u0400-\\u04FF]")
    private val DEVANAGARI_RE = Regex("[\\u0900-\\u097F]")
    private val ARABIC_RE = Regex("[\\u0600-\\u06FF]")
    /**
     * The kanji names here are matched before CHINESE_RE runs, so a title containing one returns
     * ja instead of zh.
     */
    private val JAPANESE_RE = Regex("[\\u3040-\\u30FF]|\\b(j-?pop|yoasobi|ado|aimyon|kenshi yonezu|king gnu|radwimps|lisa|one ok rock|milet|vaundy|monkey majik|official hige dandism|back number|zutomayo|eve|yuuri|aimer|mrs\\.? green apple|sekai no owari|bump of chicken|man with a mission|asian kung-fu generation|spyair|flow|kana-boon|unison square garden|frederic|wacci|yonezu kenshi|fujii kaze|tatsuya kitani|yama|creepy nuts|hige dandism|sheena ringo|tokyo jihen|utada hikaru|hikaru utada|namie amuro|ayumi hamasaki|l'arc~en~ciel|glay|x japan|yoshiki|gackt|arashi|smap|v6|kinki kids|news|kat-tun|hey! say! jump|king & prince|snow man|sixtones|naniwa danshi|akb48|nogizaka46|sakurazaka46|hinatazaka46|perfume|babymetal|claris|kalafina|sawano hiroyuki|hiroyuki sawano|joe hisaishi|hisaishi joe|ryuichi sakamoto|sakamoto ryuichi|yuki kajiura|kajiura yuki|yoshida brothers)\\b|(吉田兄弟|米津玄師|宇多田光|中島美嘉|坂本龍一|久石讓|久石譲|玉置浩二|椎名林檎|安室奈美惠|安室奈美恵|濱崎步|濱崎歩|福山雅治|桑田佳祐|星野源|藤井風|山下達郎|竹內瑪莉亞|竹内まりや|大滝詠一|松任谷由実|中島みゆき|松田聖子|中森明菜|小田和正|德永英明|安全地帶|安全地帯|優里|緑黄色社会|結束バンド|菅田將暉|菅田将暉|西野加奈|西野カナ|倖田來未|倉木麻衣|平井堅|絢香|生物股長|南方之星|綠黃色社會|Official髭男dism)", RegexOption.IGNORE_CASE)
    private val KOREAN_RE = Regex("[\\uAC00-\\uD7AF\\u1100-\\u11FF]|\\b(k-?pop|bts|blackpink|iu|newjeans|aespa|twice)\\b", RegexOption.IGNORE_CASE)
    private val VIETNAMESE_RE = Regex("[\\u0102\\u0103\\u0110\\u0111\\u0128\\u0129\\u0168\\u0169\\u01A0\\u01A1\\u01AF\\u01B0\\u1EA0-\\u1EF9]|\\b(v-?pop|vinahouse|nhạc|tình|sơn tùng|m-tp)\\b", RegexOption.IGNORE_CASE)
    private val CHINESE_RE = Regex("[\\u4E00-\\u9FFF]")

    val LANG_DISPLAY = mapOf(
        "zh" to "華語",
        "nan" to "台語",
        "yue" to "粵語",
        "en" to "西洋",
        "ja" to "日語",
        "ko" to "韓語",
        "vi" to "越南語",
        "th" to "泰語",
        "es" to "西班牙語",
        "fr" to "法語",
        "de" to "德語",
        "hi" to "印度語",
        "ru" to "俄語",
        "ar" to "阿拉伯語"
    )

    fun detectLanguage(title: String, artist: String): String {
        val text = "$title $artist"
        // Scripts win over names: a character in THAI_RE's range returns th even when the artist
        // is listed under KOREAN_RE.
        if (THAI_RE.containsMatchIn(text)) return "th"
        if (CYRILLIC_RE.containsMatchIn(text)) return "ru"
        if (DEVANAGARI_RE.containsMatchIn(text)) return "hi"
        if (ARABIC_RE.containsMatchIn(text)) return "ar"
        if (JAPANESE_RE.containsMatchIn(text)) return "ja"
        if (KOREAN_RE.containsMatchIn(text)) return "ko"
        if (VIETNAMESE_RE.containsMatchIn(text)) return "vi"
        if (CHINESE_RE.containsMatchIn(text)) {
            // Lowercasing only affects the English keywords; "Song Cantonese" plus one ideograph
            // returns yue, but without an ideograph it falls through to en.
            val lowText = text.lowercase()
            // Checked before the Cantonese keywords, so text naming both dialects returns nan.
            if (lowText.contains("台語") || lowText.contains("閩南語") || lowText.contains("hokkien") || lowText.contains("taiwanese")) {
                return "nan"
            }
            if (lowText.contains("粵語") || lowText.contains("廣東話") || lowText.contains("cantonese")) {
                return "yue"
            }
            return "zh"
        }
        return "en"
    }
}
