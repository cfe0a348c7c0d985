/*
 * Stores the site address in the app_prefs file, separate from the tvapp_prefs file that the
 * settings switches and the skipped update version use.
 */
package com.example.tvapp.data.local

import android.content.Context

/** Keeps the site address the user chose or that was detected. */
class DomainRepository(context: Context) {
    private val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun saveDomain(domain: String) {
        prefs.edit().putString(KEY_DOMAIN, domain).apply()
    }

    /**
     * Null until saveDomain has run once.
     */
    fun getDomain(): String? = prefs.getString(KEY_DOMAIN, null)

    private companion object {
        const val KEY_DOMAIN = "domain"
    }
}
