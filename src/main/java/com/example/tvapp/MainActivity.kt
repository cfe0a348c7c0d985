/*
 * Entry screen with two buttons, one for the web player and one for settings.
 */
package com.example.tvapp

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import config.AppConfig

/** The main screen: opens the site in the web player, or the settings. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.btn_open_home).setOnClickListener {
            // homepageUrl is read at click time, so an address changed in settings applies to the
            // next open; VideoWebViewClient reads this same url extra.
            startActivity(Intent(this, WebViewActivity::class.java).putExtra("url", AppConfig.homepageUrl))
        }
        findViewById<Button>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }
}
