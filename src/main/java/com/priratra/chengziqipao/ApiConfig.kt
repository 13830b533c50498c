package com.priratra.chengziqipao

// Settings (Java system properties on this host): api.base.url, library.base.url,
// welfare.tabs, welfare.main.tab.
object ApiConfig {
    fun apiBaseUrl(): String = TODO()
    fun libraryBaseUrl(): String = TODO()
    fun welfareGateConfig(): WelfareGateConfig = TODO()
}

data class WelfareGateConfig(val tabVisibility: String, val mainTabIndex: Int, val urls: List<String>)
