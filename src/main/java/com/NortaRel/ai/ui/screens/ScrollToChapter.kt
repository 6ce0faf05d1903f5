/*
 * Animates the lazy list to the item whose index equals the chapter's paragraphIndex.
 */
package com.NortaRel.ai.ui.screens

internal suspend fun scrollToChapter(listState: androidx.compose.foundation.lazy.LazyListState, ch: com.NortaRel.ai.data.model.BookChapter) {
                listState.animateScrollToItem(ch.paragraphIndex)
            }
