/*
 * Shows a sleep-timer picker as an alert dialog. It reads a SleepTimerState and reports choices
 * through callbacks, and never changes the timer itself. While visible, it shows a status hint
 * when a timer is active, four preset-minute rows, an end-of-track row, and a cancel button that
 * appears only while active. Every choice calls its own callback first and then onDismiss, so the
 * caller gets the selection before being asked to close. Radio selection is worked out from the
 * state on each recomposition rather than stored in the dialog.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.ui.theme.liquidGlass
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.utils.SleepTimerState

/**
 * 睡眠计时器弹窗
 *
 * @param visible 是否显示
 * @param onDismiss 关闭回调
 * @param currentState 当前睡眠计时器状态
 * @param onSelectMinutes 用户选择某个时长（15/30/45/60）
 * @param onSelectEndOfTrack 用户选择“播完当前歌曲关闭”
 * @param onCancelTimer 用户选择“取消计时器”
 */
@Composable
fun SleepTimerDialog(
    visible: Boolean,
    currentState: SleepTimerState,
    onDismiss: () -> Unit,
    onSelectMinutes: (Int) -> Unit,
    onSelectEndOfTrack: () -> Unit,
    onCancelTimer: () -> Unit,
) {
    // Returning early emits nothing, so the caller's visible flag alone controls whether the
    // dialog exists. If onDismiss does not set that flag to false, the dialog stays on screen.
    if (!visible) return

    // Each value is passed to onSelectMinutes as is, and also sets the upper bound of that row's
    // selection range below.
    val presetMinutes = listOf(15, 30, 45, 60)

    // The dialog's own container is transparent, so the liquidGlass modifier draws the visible
    // surface.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // This button only dismisses and leaves the timer as it is.
                Text("关闭")
            }
        },
        modifier = Modifier.liquidGlass(
            shape = RoundedCornerShape(24.dp),
            borderWidth = 1.dp,
        ),
        title = { Text("睡眠计时器") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // 提示当前状态（如果已在倒计时）
                if (currentState.isActive) {
                    // 显示剩余时间或“播完当前歌曲关闭”
                    val hintText = if (currentState.endOfTrackMode) {
                        "目前設定：播完當前歌曲關閉"
                    } else {
                        // Splits remainingSeconds into zero-padded minutes and seconds. For
                        // example, 125 becomes 02:05. Minutes of 100 or more print with more
                        // digits.
                        String.format(
                            "剩餘時間：%02d:%02d",
                            currentState.remainingSeconds / 60,
                            currentState.remainingSeconds % 60,
                        )
                    }
                    Text(
                        text = hintText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = MidezaPrimary,
                        modifier = Modifier.padding(bottom = 12.dp),
                    )
                }

                // 预设选项
                presetMinutes.forEach { minutes ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { 
                                // Reports the chosen minutes before dismissing. The radio button's
                                // onClick repeats the same pair, so tapping the row or the button
                                // gives the same result.
                                onSelectMinutes(minutes)
                                onDismiss()
                            }
                            .padding(vertical = 12.dp, horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // A preset is selected only while remainingSeconds is within the first
                        // minute after that preset was set. For 30 the range is 1741..1800, so at
                        // 1740 no preset is selected. The presets are 15 minutes apart, so their
                        // ranges never overlap and at most one preset is selected. None is
                        // selected in end-of-track mode.
                        RadioButton(
                            // 剩余秒数落在该时长的最后一分钟内时选中
                            selected = (currentState.isActive && !currentState.endOfTrackMode &&
                                currentState.remainingSeconds in ((minutes - 1) * 60 + 1)..(minutes * 60)),
                            onClick = { 
                                onSelectMinutes(minutes)
                                onDismiss()
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "$minutes 分鐘",
                            fontSize = 15.sp,
                        )
                    }
                }

                // 播完当前歌曲选项
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { 
                            // Reports end-of-track mode before dismissing, the same as the radio
                            // button below.
                            onSelectEndOfTrack()
                            onDismiss()
                        }
                        .padding(vertical = 12.dp, horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Selected whenever endOfTrackMode is true, without checking isActive.
                    RadioButton(
                        selected = currentState.endOfTrackMode,
                        onClick = { 
                            onSelectEndOfTrack()
                            onDismiss()
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "播完當前歌曲關閉",
                        fontSize = 15.sp,
                    )
                }

                // 取消按钮（仅当有运行中计时器时显示）
                if (currentState.isActive) {
                    // The divider and cancel button are composed only while a timer is active, so
                    // an idle timer offers no cancel action.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    // Calls onCancelTimer before onDismiss, so the caller clears the timer and
                    // then closes the dialog.
                    TextButton(
                        onClick = { 
                            onCancelTimer()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("取消計時器")
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
    )
}
