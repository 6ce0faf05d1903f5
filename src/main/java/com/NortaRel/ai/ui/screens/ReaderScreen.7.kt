package com.NortaRel.ai.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.NortaRel.ai.data.model.AppStrings
import com.NortaRel.ai.ui.theme.ReaderColors
import com.NortaRel.ai.ui.viewmodel.ReaderViewModel

// Action rows shown for a long-pressed paragraph: bookmark, read from here,
// and regenerate narration (with the cache state of the paragraph's audio).
@Composable
private fun ReaderActions(
    firstParaIndex: Int,
    vm: ReaderViewModel,
    displayParagraphs: () -> List<String>,
    bookmarks: SnapshotStateList<String>,
    showBookmarkToast: MutableState<Boolean>,
    longPressedParaIndex: MutableIntState,
    longPressedReadFromIndex: MutableIntState,
    bmPrefs: SharedPreferences,
    allPages: List<String>,
    pagerState: PagerState,
    pendingNarrationPage: MutableIntState,
    rc: ReaderColors,
    s: AppStrings
) {
    Column(modifier = Modifier.padding(4.dp)) {

        // ── Bookmark ──────────────────────────────────────────────────────────
        val firstPara = displayParagraphs().let {
            // An index outside the displayed paragraphs yields an empty string, which the click
            // handler treats as nothing to bookmark.
            if (firstParaIndex in it.indices) it[firstParaIndex] else ""
        }
        Row(
            modifier = Modifier
                .clickable {
                    // The menu is closed first, even when the paragraph is empty and no bookmark
                    // changes.
                    longPressedParaIndex.value = -1
                    val para = firstPara
                    if (para.isNotEmpty()) {
                        if (bookmarks.contains(para)) {
                            bookmarks.remove(para)
                            // The preference key is built from the paragraph's hashCode, so adding
                            // and removing must use the same "bm_" + hashCode formula.
                            bmPrefs.edit().remove("bm_" + para.hashCode()).apply()
                        } else {
                            // New bookmarks go to the front of the list, and the toast is shown
                            // only when one is added.
                            bookmarks.add(0, para)
                            bmPrefs.edit().putBoolean("bm_" + para.hashCode(), true).apply()
                            showBookmarkToast.value = true
                        }
                    }
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Bookmark, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.bookmark, color = rc.text, fontSize = 15.sp)
        }

        HorizontalDivider(color = rc.divider)

        // ── Озвучить отсюда ───────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .clickable {
                    // A page index outside allPages gives empty text, so the offset still advances
                    // by one per paragraph index.
                    val fulltext = allPages.getOrElse(pagerState.currentPage) { "" }
                    val paras = splitParagraphs(fulltext)
                    // The narration offset assumes each page starts at page × 3000 characters. For
                    // example, on page 2 with two earlier paragraphs of 120 and 80 characters, the
                    // offset is 6000 + 121 + 81 = 6202.
                    val offset = (pagerState.currentPage * 3000)
                    var charOffset = offset
                    for (i in 0 until firstParaIndex) {
                        // Each earlier paragraph adds its length plus one separator character. An
                        // index past the end of paras still adds 1.
                        charOffset += paras.getOrElse(i) { "" }.length + 1
                    }
                    longPressedParaIndex.value = -1
                    longPressedReadFromIndex.value = firstParaIndex
                    // The pending page and text are set before startPage, so they already hold
                    // this page when it is called.
                    pendingNarrationPage.value = pagerState.currentPage
                    vm.pendingNarrationText = fulltext
                    vm.startPage(charOffset)
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(18.dp), tint = rc.primary)
            Spacer(Modifier.width(10.dp))
            Text(s.readFromHere, color = rc.text, fontSize = 15.sp)
        }

        HorizontalDivider(color = rc.divider)

        // ── Новая генерация (только если аудио уже есть) ──────────────────────
        val hasAudio = remember(longPressedParaIndex.value, vm.cachedAudioSet.size) {
            // An index of -1 means no paragraph is long-pressed, and that always counts as having
            // no audio.
            if (longPressedParaIndex.value >= 0)
                vm.hasCachedAudio(longPressedParaIndex.value) else false
        }
        // This is keyed only on the paragraph index, so the shown size is the value read when that
        // index was first composed.
        val cacheSize = remember(longPressedParaIndex.value) {
            if (longPressedParaIndex.value >= 0)
                vm.cachedAudioSize(longPressedParaIndex.value) else 0L
        }
        Row(
            modifier = Modifier
                .clickable(enabled = hasAudio) {
                    // The deletion reads the index before it is reset to -1 on the next line, so
                    // these two steps can't be swapped.
                    vm.deleteCachedParagraph(longPressedParaIndex.value)
                    longPressedParaIndex.value = -1
                }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp),
                tint = if (hasAudio) rc.primary else rc.secondaryText.copy(alpha = 0.4f))
            Spacer(Modifier.width(10.dp))
            Column {
                Text(
                    "Новая генерация",
                    color = if (hasAudio) rc.text else rc.secondaryText.copy(alpha = 0.4f),
                    fontSize = 15.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (hasAudio) {
                        Icon(Icons.Filled.CheckCircle, null,
                            modifier = Modifier.size(11.dp), tint = Color(0xFF4CAF50))
                        Spacer(Modifier.width(3.dp))
                        // Integer division floors the size, so 1500 bytes shows "1 KB" and
                        // anything under 1024 bytes shows "0 KB".
                        Text("cache ${cacheSize / 1024} KB",
                            color = Color(0xFF4CAF50), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    } else {
                        Text("cache",
                            color = rc.secondaryText.copy(alpha = 0.35f), fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                            textDecoration = TextDecoration.LineThrough)
                    }
                }
            }
        }
    }
}

@Composable
private fun MarkdownHeading(line: String, fontSize: TextUnit, color: Color, showDivider: Boolean) {
    val annotated = buildAnnotatedString {
        // The lazy match pairs markers left to right, so "**a** b **c**" gives two spans. An
        // unpaired "**" stays as literal text.
        val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in boldRegex.findAll(line)) {
            // In headings, text outside the markers is bold and text inside them is light italic,
            // the reverse of body text.
            if (mr.range.first > last) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last, mr.range.first)) }
            }
            val boldInner = mr.groupValues[1].removePrefix("**").removeSuffix("**")
            // рендерим внутренность жирной скобки как light italic (не-bold)
            withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) {
                append(boldInner)
            }
            // range.last is inclusive, so +1 resumes just after the closing "**".
            last = mr.range.last + 1
        }
        if (last < line.length) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last)) }
        }
    }
    Column {
        if (showDivider) HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = color.copy(alpha = 0.15f))
        // Line height is 1.4 times the font size, matching the body text renderers.
        Text(annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun MarkdownHeadingTimecode(line: String, fontSize: TextUnit, color: Color, showDivider: Boolean) {
    val annotated = buildAnnotatedString {
        val boldRegex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in boldRegex.findAll(line)) {
            if (mr.range.first > last) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last, mr.range.first)) }
            }
            val boldInner = mr.groupValues[1].removePrefix("**").removeSuffix("**")
            // рендерим внутренность жирной скобки как light italic (не-bold)
            withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) {
                append(boldInner)
            }
            last = mr.range.last + 1
        }
        if (last < line.length) {
            withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(line.substring(last)) }
        }
        append(" ")
        withStyle(SpanStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSize * 0.92,
            fontWeight = FontWeight.Normal,
            color = color
        )) {
            // This heading variant always appends the same fixed timecode text.
            append("[25:00 - 00:00]")
        }
    }
    Column {
        if (showDivider) HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = color.copy(alpha = 0.15f))
        Text(annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
        Spacer(modifier = Modifier.height(8.dp))
    }
}

@Composable
private fun MarkdownText(text: String, fontSize: TextUnit, color: Color) {
    val annotated = buildAnnotatedString {
        val regex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in regex.findAll(text)) {
            if (mr.range.first > last)
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last, mr.range.first)) }
            val inner = mr.groupValues[1]
            // Only an inner part wrapped in square brackets is italicised. Other marked text stays
            // bold.
            if (inner.startsWith("[") && inner.endsWith("]"))
                // [comment] inside bold marker -> light italic not bold
                withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) { append(inner) }
            else
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inner) }
            last = mr.range.last + 1
        }
        if (last < text.length)
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last)) }
    }
    Text(text = annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
}

@Composable
private fun MarkdownTextTimecode(text: String, fontSize: TextUnit, color: Color, overlapSecs: Int = 0) {
    val annotated = buildAnnotatedString {
        val regex = Regex("\\*\\*(.+?)\\*\\*")
        var last = 0
        for (mr in regex.findAll(text)) {
            if (mr.range.first > last)
                withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last, mr.range.first)) }
            val inner = mr.groupValues[1]
            if (inner.startsWith("[") && inner.endsWith("]"))
                // [comment] inside bold marker -> light italic not bold
                withStyle(SpanStyle(fontWeight = FontWeight.Light, fontStyle = FontStyle.Italic)) { append(inner) }
            else
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inner) }
            last = mr.range.last + 1
        }
        if (last < text.length)
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) { append(text.substring(last)) }

        // Таймкод: начало 25 минут плюс перекрытие, конец 00:00
        val startMin = 25 + overlapSecs / 60
        val startSec = overlapSecs % 60
        val endMin = 0
        val endS = 0
        // %02d pads to two digits, so 5 seconds shows as "05".
        val tcText = "[%02d:%02d - %02d:%02d]".format(startMin, startSec, endMin, endS)
        append(" ")
        withStyle(SpanStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = fontSize * 0.92,
            fontWeight = FontWeight.Normal,
            color = color
        )) {
            append(tcText)
        }
    }
    Text(text = annotated, fontSize = fontSize, lineHeight = fontSize * 1.4, color = color)
}
