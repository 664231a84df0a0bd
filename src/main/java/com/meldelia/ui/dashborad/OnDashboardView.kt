/*
 * Callbacks a dashboard screen implements to receive results: the notification adapter with a type
 * code, left menu entries, bonus and chart data, a chat access token, and error, read or
 * inactive-user messages.
 */
package com.meldelia.ui.dashborad

import com.meldelia.model.BonusModel
import com.meldelia.model.LeftMenuResult
import com.meldelia.ui.notifications.NotificationAdapter

interface OnDashboardView {
    fun onNotificationView(notificationAdapter: NotificationAdapter, type: Int)
    fun onErrorMessage(errorMessage: String)
    fun onSetLeftMenu(leftMenuList: List<LeftMenuResult>)
    fun onReadNotification(message: String)
    fun onUserInActive(message: String)
    fun onBonusResponse(bonusModel: BonusModel)
    fun onTwilioChatClient(accessToken: String)
    fun onChartData(chartData: String)
}
