/*
 * Each accessor reads its system property afresh on every call and falls back to a default when it
 * is unset.
 */
package com.priratra.chengziqipao

// Settings (Java system properties on this host): api.base.url, library.base.url,
// welfare.tabs, welfare.main.tab.
object ApiConfig {
    fun apiBaseUrl(): String = System.getProperty("api.base.url") ?: "http://localhost:8080"
    /**
     * When unset it follows the API base, so one property can point both at the same server.
     */
    fun libraryBaseUrl(): String = System.getProperty("library.base.url") ?: apiBaseUrl()
    fun welfareGateConfig(): WelfareGateConfig = WelfareGateConfig(
        System.getProperty("welfare.tabs") ?: "111111",
        Integer.getInteger("welfare.main.tab", 0),
        listOf(libraryBaseUrl() + "/welfare"),
    )
}

data class WelfareGateConfig(val tabVisibility: String, val mainTabIndex: Int, val urls: List<String>)
