package jp.co.mivavio.vaccine

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the page given by the "url" extra, with the "title" extra in the toolbar.
 */
class WebViewActivity : AppCompatActivity() {

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setSupportActionBar(findViewById(R.id.top_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // A missing "title" extra sets an empty title, so the activity label is never shown.
        supportActionBar?.title = intent.getStringExtra("title") ?: ""

        webView = findViewById<WebView>(R.id.web_view)
        // Links open inside this view instead of an external browser.
        webView.webViewClient = WebViewClient()
        // Without a "url" extra nothing is loaded and the view stays blank.
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // true is returned for every item, not only home, so no item ever reaches the default
        // handling.
        return true
    }
}
