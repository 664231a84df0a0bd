/*
 * Pairs the sharing links with the sharing permission so both come back together.
 */
package com.meldelia.model

data class SharePermissionResult(
    val sharing_links: SharingLinks,
    val sharing_permission: SharingPermission
)
