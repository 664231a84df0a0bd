package com.meldelia.utils

/**
 * The confirmation dialog (yes / no) is the one MessageAlertDialog shows.
 */
typealias ConfirmationDialog = MessageAlertDialog
