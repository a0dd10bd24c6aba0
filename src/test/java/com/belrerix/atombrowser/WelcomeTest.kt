/*
 * Exercises the browser screen through its visible controls, finding buttons by label and typing
 * into the address bar. Robolectric shadows stand in for page loads, history, dialogs and the
 * download manager. Each test reads its results from shadow state such as the last loaded URL, the
 * history position, the progress bar and the queued requests.
 */
package com.belrerix.atombrowser

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up Welcome that
     * has already loaded its home page.
     */
    private val controller = Robolectric.buildActivity(Welcome::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webview)
    private val addressBar = activity.findViewById<EditText>(R.id.edit_text)
    private val progressBar = activity.findViewById<ProgressBar>(R.id.progressbar)
    private val home = "file:///android_asset/index.html"

    /**
     * Searches the whole window for views whose text matches word; single() fails the test unless
     * exactly one view matches, so any label passed here must be unique.
     */
    private fun click(word: String) {
        val found = ArrayList<View>()
        activity.window.decorView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
    }

    /**
     * Returns the URL that the activity actually handed to the WebView, so tests can compare the
     * typed text with the resulting address.
     */
    private fun open(text: String): String {
        addressBar.setText(text)
        click("Go")
        return shadowOf(webView).lastLoadedUrl
    }

    private fun pressBack() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun homePageOpensWithEmptyAddressBarAndHomeButtonReturnsToIt() {
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        // open throws if index.html is missing from the assets, so this line asserts that the home
        // page exists.
        activity.assets.open("index.html").close()
        assertNotNull(activity.supportActionBar)

        // Runs the page-load callbacks so the clients see the home page finish before the next
        // navigation.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        open("example.com")
        click("Home")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(home, shadowOf(webView).lastLoadedUrl)
        assertEquals("", addressBar.text.toString())
    }

    @Test
    fun goLoadsUrlsAsTypedOrWithHttpAndSearchesOtherText() {
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(addressBar, 0)
        assertEquals("http://example.com", open("example.com"))
        // Go also hides the soft keyboard that was opened above.
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals("https://example.com/a", open("https://example.com/a"))
        assertEquals("https://duckduckgo.com/kotlin coroutines", open("kotlin coroutines"))
        assertEquals("http://example.com/?next=http://a.org", open("example.com/?next=http://a.org"))
        assertEquals("HTTPS://EXAMPLE.COM", open("HTTPS://EXAMPLE.COM"))
    }

    @Test
    fun pageLoadHidesTheBarAtFullProgressAndShowsItWithTheUrlOnNextStart() {
        // Progress 100 hides the bar. A new page start shows it again and copies its URL into the
        // address bar, and later progress values are applied as they come.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://example.com/", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals("http://example.com/", addressBar.text.toString())
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progressBar.progress)
        assertEquals(View.VISIBLE, progressBar.visibility)
    }

    @Test
    fun backNextAndBackKeyMoveThroughHistoryAndReloadReloads() {
        // With empty history, Back leaves the page unchanged.
        click("Back")
        assertEquals(home, webView.originalUrl)
        // Builds two entries, home and then example.com, with example.com as the current page.
        shadowOf(webView).pushEntryToHistory(home)
        shadowOf(webView).pushEntryToHistory("http://example.com")
        click("Back")
        assertEquals(home, webView.originalUrl)
        click("Next")
        assertEquals("http://example.com", webView.originalUrl)
        // The back key goes back in history while it can, and it finishes the activity only once
        // no earlier page remains.
        pressBack()
        assertEquals(home, webView.originalUrl)
        assertFalse(activity.isFinishing)
        click("Reload")
        assertEquals(1, shadowOf(webView).reloadInvocations)
        pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareSendsThePageThatLastStarted() {
        // The shared text is the URL from the last onPageStarted call.
        shadowOf(webView).webViewClient.onPageStarted(webView, "http://example.com/", null)
        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Share with your Friends", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("URL", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("http://example.com/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Fires the WebView's download callback for a PDF with user agent TestAgent and no content
     * disposition. Returns the newest dialog, or null if none was shown.
     */
    private fun offerDownload(): AlertDialog? {
        shadowOf(webView).downloadListener.onDownloadStart("http://example.com/files/report", "TestAgent", null, "application/pdf", 10)
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    }

    @Test
    fun downloadWithoutPermissionOnlyAsksForIt() {
        assertNull(offerDownload())
        // Without storage permission, the only effect is a request for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun downloadAsksThenQueuesWithCookieAndUserAgentOnYesOnly() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The cookie stored for this host is expected in the request's Cookie header.
        CookieManager.getInstance().setCookie("http://example.com", "session=1")
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

        offerDownload()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(0, manager.requestCount)

        val dialog = offerDownload()!!
        // The name report.pdf joins the URL's last segment with the extension for application/pdf.
        assertEquals("Do you want to save report.pdf", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the looper so that any work posted by the Yes handler runs before the requests are
        // counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        assertTrue(request.requestHeaders.contains(android.util.Pair("Cookie", "session=1")))
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "TestAgent")))
        assertTrue(request.destination.path.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/report.pdf"))
    }

    @Test
    fun pauseAndResumeFollowTheActivity() {
        controller.pause()
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(webView).wasOnResumeCalled())
    }
}
