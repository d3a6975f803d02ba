/*
 * Shows a first-run introduction of four pages in a dialog. A HorizontalPager shows the pages, and
 * the header, dots and main button all read one shared pager state. Swipes, dot taps and the
 * button all move that state. The dots and the button label recompose from currentPage. Page
 * changes are animated in coroutines from a composition-bound scope, and the dialog itself never
 * hides: every exit goes out through onDismiss, so the caller must stop showing it.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mideza.app.R
import com.mideza.app.ui.screens.animateToPage
import com.mideza.app.ui.screens.animateToPageOne
import com.mideza.app.ui.screens.animateToPageTwo
import com.mideza.app.ui.screens.animateToPageZero
import com.mideza.app.ui.theme.MidezaAccent
import com.mideza.app.ui.theme.MidezaCard
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaSecondary
import kotlinx.coroutines.launch

/**
 * First-run introduction: four pages swiped or stepped through with "next". Skip, finish and any
 * other way of closing call onDismiss.
 */
@Composable
fun OnboardingDialog(onDismiss: () -> Unit) {
    // Rebuilt on every recomposition because stringResource can only be called in composition. The
    // list order fixes the pager indices, the dot order and which page counts as last.
    val pages = listOf(
        OnboardingPageData(
            "🎯", stringResource(R.string.onboarding_s1_tag), stringResource(R.string.onboarding_s1_title),
            stringResource(R.string.onboarding_s1_desc),
            listOf(stringResource(R.string.onboarding_s1_f1), stringResource(R.string.onboarding_s1_f2), stringResource(R.string.onboarding_s1_f3)),
            listOf(MidezaPrimary, MidezaAccent)
        ),
        OnboardingPageData(
            "✨", stringResource(R.string.onboarding_s2_tag), stringResource(R.string.onboarding_s2_title),
            stringResource(R.string.onboarding_s2_desc),
            listOf(stringResource(R.string.onboarding_s2_f1), stringResource(R.string.onboarding_s2_f2), stringResource(R.string.onboarding_s2_f3)),
            listOf(MidezaSecondary, MidezaPrimary)
        ),
        OnboardingPageData(
            "🎧", stringResource(R.string.onboarding_s3_tag), stringResource(R.string.onboarding_s3_title),
            stringResource(R.string.onboarding_s3_desc),
            listOf(stringResource(R.string.onboarding_s3_f1), stringResource(R.string.onboarding_s3_f2), stringResource(R.string.onboarding_s3_f3)),
            listOf(MidezaAccent, Color(0xFFF59E0B))
        ),
        OnboardingPageData(
            "💬", stringResource(R.string.onboarding_s4_tag), stringResource(R.string.onboarding_s4_title),
            stringResource(R.string.onboarding_s4_desc),
            listOf(stringResource(R.string.onboarding_s4_f1), stringResource(R.string.onboarding_s4_f2), stringResource(R.string.onboarding_s4_f3)),
            listOf(Color(0xFF10B981), MidezaSecondary)
        ),
    )
    // The page-count lambda reads pages.size, so adding or removing an OnboardingPageData entry
    // changes the pager, the dots and isLastPage together.
    val pagerState = rememberPagerState { pages.size }
    // Coroutines launched from this scope are cancelled when the dialog leaves composition, so an
    // animation still running after onDismiss is stopped.
    val scope = rememberCoroutineScope()
    // currentPage is snapshot state, so this recomputes whenever the settled page changes. With
    // four pages lastIndex is 3, so only page index 3 counts as last.
    val isLastPage = pagerState.currentPage == pages.lastIndex

    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(24.dp), color = MidezaCard) {
            Column(modifier = Modifier.padding(20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.onboarding_header_title),
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                    )
                    // Skip calls the same onDismiss as finishing, so the caller cannot tell a skip
                    // from a completed tour.
                    TextButton(onClick = onDismiss, content = skipButtonContent)
                }
                Spacer(Modifier.height(12.dp))
                // The fixed 360 dp height keeps the dialog the same size on every page, whatever
                // the length of a page's text. A page with more text gets no extra room.
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth().height(360.dp)) { index ->
                    // One page: icon on its gradient, tag, title, description and three features.
                    val page = pages[index]
                    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // An 88 dp rounded tile filled with a linear gradient across the page's
                        // gradientColors, with the emoji icon centred on it.
                        Box(
                            modifier = Modifier.size(88.dp).clip(RoundedCornerShape(24.dp)).background(Brush.linearGradient(page.gradientColors)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(page.icon, fontSize = 40.sp)
                        }
                        Spacer(Modifier.height(14.dp))
                        // The tag chip, check marks and tag text all use gradientColors.first(),
                        // so every page needs at least one colour. first() throws on an empty
                        // list. The chip background is that colour at 20% alpha.
                        Surface(shape = RoundedCornerShape(10.dp), color = page.gradientColors.first().copy(alpha = 0.2f)) {
                            Text(
                                page.tag,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                                color = page.gradientColors.first(),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            page.title,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(page.description, color = Color.White.copy(alpha = 0.75f), textAlign = TextAlign.Center, fontSize = 14.sp)
                        Spacer(Modifier.height(14.dp))
                        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Every feature in the list is drawn, spaced 6 dp apart, with no cap.
                            // A page with more than three features only stays readable while they
                            // fit in the fixed pager height.
                            page.features.forEach { feature ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("✓", color = page.gradientColors.first(), fontWeight = FontWeight.Bold)
                                    Spacer(Modifier.width(8.dp))
                                    Text(feature, color = Color.White, fontSize = 14.sp)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Page dots; a tap jumps to that page.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // One dot per page index. The current page's dot is widened from 8 dp to 20 dp
                    // and filled with the primary colour, and the others are white at 30% alpha.
                    pages.indices.forEach { i ->
                        Box(
                            Modifier
                                .padding(4.dp)
                                .size(width = if (i == pagerState.currentPage) 20.dp else 8.dp, height = 8.dp)
                                .clip(CircleShape)
                                .background(if (i == pagerState.currentPage) MidezaPrimary else Color.White.copy(alpha = 0.3f))
                                .clickable {
                                    // Index 0 goes through animateToPageZero, and every other
                                    // index goes through animateToPage with that index. Both run
                                    // in the dialog's scope.
                                    scope.launch { if (i == 0) animateToPageZero(pagerState) else animateToPage(pagerState, i) }
                                }
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The same button either advances or finishes, depending on isLastPage read at the
                // last recomposition.
                Button(
                    onClick = {
                        if (isLastPage) {
                            onDismiss()
                        } else {
                            scope.launch {
                                // Picks the helper by the current page. For example, from page 0
                                // animateToPageOne runs. From page 2 the else branch calls
                                // animateToPage(pagerState, 3), which lands on the last page, so
                                // the label switches to finish.
                                when (pagerState.currentPage) {
                                    0 -> animateToPageOne(pagerState)
                                    1 -> animateToPageTwo(pagerState)
                                    else -> animateToPage(pagerState, pagerState.currentPage + 1)
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary)
                ) {
                    // The label follows isLastPage, so it matches what onClick will do on the same
                    // frame.
                    Text(
                        stringResource(if (isLastPage) R.string.onboarding_finish else R.string.onboarding_next),
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
