package com.meldelia.model

/**
 * The notification item of [NotificationModel] is [Result]
 */
typealias NotificationResult = Result
