/*
 * Passes the permission result unchanged to the repository's detectAndSync call and awaits it.
 */
package com.NortaRel.ai.ui.navigation

import com.NortaRel.ai.data.repository.RegionRepository

/** 按权限请求结果检测并同步地区。 */
suspend fun syncRegionPermission(repository: RegionRepository, granted: Boolean) {
    repository.detectAndSync(granted)
}
