/*
 * Runs a simple browser screen around one WebView that starts on a bundled asset page. The chrome
 * client feeds load progress into the progress bar. On each page start, the web client shows that
 * bar again, stores the URL in share_url and mirrors it into the address field. Downloads pass
 * through a storage permission check, a confirmation dialog and the system DownloadManager. The
 * View-taking methods are button handlers that navigate, reload, share share_url, or hand the
 * address text to searchorload.
 */
package com.belrerix.atombrowser

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

class Welcome : AppCompatActivity() {

    // for share
    var share_url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // The start page is a bundled asset, and the same literal is compared in onPageStarted and
        // loaded by goHome, so all three places must change together.
        findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/index.html")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        //ENABLE JavaScript
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true

        //ENABLE ProgressBar
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {

                // newProgress runs from 0 to 100, and the bar hides only at exactly 100;
                // onPageStarted makes it visible again for the next load.
                findViewById<ProgressBar>(R.id.progressbar).progress = newProgress
                super.onProgressChanged(view, newProgress)

                if (newProgress == 100) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                }
            }
        }

        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                // share_url holds the URL of the most recently started load, including the start
                // page, and stays null until the first load starts.
                share_url = url
                // For the start page, the address field is cleared instead of showing the asset
                // URL.
                if("file:///android_asset/index.html" != url) {
                    findViewById<EditText>(R.id.edit_text).setText(url)
                }else {
                    findViewById<EditText>(R.id.edit_text).text.clear()
                }
                super.onPageStarted(view, url, favicon)
            }
        }

        findViewById<WebView>(R.id.webview).setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, storage access needs a runtime grant; when it is missing, only the
                // permission request with code 1 is made and this download event opens no dialog.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadDialog(url, userAgent, contentDisposition, mimetype)
                } else {
                    ActivityCompat.requestPermissions(this@Welcome, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                }
            } else {
                // Older versions grant the permission at install time, so the dialog opens
                // directly.
                downloadDialog(url, userAgent, contentDisposition, mimetype)
            }
        })
    }

    private fun downloadDialog(url: String, userAgent: String, contentDisposition: String?, mimetype: String?) {
        //file name
        val filename: String = URLUtil.guessFileName(url, contentDisposition, mimetype)
        //alert dialog
        val builder: AlertDialog.Builder = AlertDialog.Builder(this@Welcome)
        builder.setTitle("Download")
        builder.setIcon(R.drawable.atoms)
        builder.setMessage("Do you want to save $filename")
        builder.setPositiveButton("Yes",
                DialogInterface.OnClickListener { dialog, which -> //download manager
                    val request: DownloadManager.Request = DownloadManager.Request(Uri.parse(url))
                    // Cookies the WebView holds for this URL are copied into the request so the
                    // download runs in the same session; getCookie gives null when there are none.
                    val cookies: String? = CookieManager.getInstance().getCookie(url)
                    request.addRequestHeader("Cookie", cookies)
                    request.addRequestHeader("User-Agent", userAgent)
                    request.allowScanningByMediaScanner()
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val downloadManager: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                    // The file is written to the public Downloads directory under the guessed
                    // name.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                    // The returned download id is not kept, so progress and the completion
                    // notification are left to the system service.
                    downloadManager.enqueue(request)
                })
        builder.setNegativeButton("Cancel",
                DialogInterface.OnClickListener { dialog, which -> //cancel download
                    dialog.cancel()
                })
        builder.create().show()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.webview).onPause()
        // pauseTimers acts on every WebView in the process, which is why it is paired with
        // resumeTimers in onResume.
        findViewById<WebView>(R.id.webview).pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        findViewById<WebView>(R.id.webview).onResume()
        findViewById<WebView>(R.id.webview).resumeTimers()
    }

    // When Back Button Clicked
    fun goBack(view: View) {
        // When there is no history to go back to, the button does nothing.
        if (findViewById<WebView>(R.id.webview).canGoBack()) {
            findViewById<WebView>(R.id.webview).goBack()
        }
    }

    // When Next Button CLicked
    fun goForward(view: View) {
        if (findViewById<WebView>(R.id.webview).canGoForward()) {
            findViewById<WebView>(R.id.webview).goForward()
        }
    }

    // When Home Button CLicked
    fun goHome(view: View) {
        findViewById<WebView>(R.id.webview).loadUrl("file:///android_asset/index.html")
    }

    // When Go Button Clicked
    fun go(view: View) {
        searchorload(findViewById<EditText>(R.id.edit_text).text.toString())
    }

    // Refresh
    fun refresh(view: View) {
        findViewById<WebView>(R.id.webview).reload();
    }

    //Go back on phone BackButton
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<WebView>(R.id.webview).canGoBack()) {
                findViewById<WebView>(R.id.webview).goBack()
                // Returning true consumes the back key while the WebView has history; otherwise
                // the default handling runs, which leaves this activity.
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    //share
    fun share(view: View) {
        val intent: Intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        // Shares share_url, the URL of the last started page, which is null before any load has
        // begun.
        intent.putExtra(Intent.EXTRA_TEXT, share_url)
        intent.putExtra(Intent.EXTRA_SUBJECT, "URL")
        startActivity(Intent.createChooser(intent, "Share with your Friends"))
    }

    //Search or Load
    private fun searchorload(text: String) {
        if (Patterns.WEB_URL.matcher(text.toLowerCase()).matches()) {
            // Only a scheme at the start of the text, in any case, counts as having one.
            if(!text.startsWith("http://", true) && !text.startsWith("https://", true)) {
                findViewById<WebView>(R.id.webview).loadUrl("http://$text")
            }else{
                findViewById<WebView>(R.id.webview).loadUrl(text)
            }
        } else {
            // Text that is not a web address is appended unchanged to the search site's path as
            // the query.
            findViewById<WebView>(R.id.webview).loadUrl("https://duckduckgo.com/$text")
        }
        // The keyboard is closed after either kind of load.
        hideKeyboard()
    }

    // Close Keyboard
    private fun hideKeyboard() {
        val keyboard: InputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // With HIDE_NOT_ALWAYS, a keyboard that was shown with SHOW_FORCED stays open.
        keyboard.hideSoftInputFromWindow(currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }
}
