/*
 * View callbacks: loaded users, filter results, a conversion_id, group list refresh, hiding group
 * creation and errors.
 */
package com.meldelia.ui.chat

import com.meldelia.model.UserListResult

interface OnUserGroupView {
    fun onUserList(userList: List<UserListResult>)
    fun onHideCreateGroupView()
    fun onGroupList()
    fun onConversionId(conversion_id: String)
    fun onUserFilter(filterList: Any)
    fun onErrorMessage(errorMessage: String)
}
