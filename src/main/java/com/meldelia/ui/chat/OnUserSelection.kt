/*
 * Callbacks for selecting a listed user, with position, or starting a chat with them.
 */
package com.meldelia.ui.chat

import com.meldelia.model.UserListResult

interface OnUserSelection {
    fun onUserSelected(user: UserListResult, position: Int)
    fun onUserStartChat(user: UserListResult)
}
