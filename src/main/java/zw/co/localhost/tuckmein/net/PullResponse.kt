/*
 * Holds everything one pull from the server returns, such as the schedule, budgets, pending
 * commands and device settings, in a single object that Moshi builds from JSON.
 */
package zw.co.localhost.tuckmein.net

import com.squareup.moshi.JsonClass

/**
 * Moshi generates this class's adapter. Fields with defaults may be missing from the JSON and then
 * become empty lists, null or 0. The budgets field has no default and cannot be null, so it must
 * be present.
 */
@JsonClass(generateAdapter = true)
data class PullResponse(
    val schedule: ScheduleDto?,
    val budgets: List<BudgetDto>,
    val customMessage: String?,
    val pendingCommands: List<PendingCommandDto> = emptyList(),
    val places: List<PlaceDto> = emptyList(),
    val alarms: List<AlarmDto> = emptyList(),
    val contentFilter: ContentFilterDto? = null,
    val focusSchedule: FocusScheduleDto? = null,
    val tamperPinHash: String? = null,
    val appApprovals: List<AppApprovalDto> = emptyList(),
    val latestRelease: LatestReleaseDto? = null,
    // 0 when no update version has been skipped.
    val skippedUpdateVersionCode: Int = 0,
    val quizzes: List<QuizAssignmentDto> = emptyList(),
    val activeChat: ActiveChatDto? = null,
    val assistant: AssistantDto? = null,
    val cartoons: List<CartoonDto> = emptyList()
)
