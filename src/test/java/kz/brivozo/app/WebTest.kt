/*
 * Tests how MainActivity runs the portal WebView: which page it reopens, history across recreation
 * and the lock, link routing, injected scripts, file upload, downloads and the back button. Each
 * test reaches the activity's WebViewClient, WebChromeClient and DownloadListener through
 * Robolectric's WebView shadow and calls them as the WebView would. ScriptsWebView replaces that
 * shadow only in the test that needs every evaluated script, and visit fakes history entries that
 * canGoBack and back navigation then read.
 */
package kz.brivozo.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the WebView is asked to run, where Robolectric keeps only the last. */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    /**
     * Holds each evaluated script in call order.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling through keeps Robolectric's own record of the last script.
        super.evaluateJavascript(script, callback)
    }
}

/** Records pages in the WebView's history, as it does for each page it loads. */
fun MainActivity.visit(vararg urls: String) = urls.forEach { shadowOf(web).pushEntryToHistory(it) }

class WebTest : AppTest() {
    /**
     * With checking on, startActivity throws ActivityNotFoundException when no activity takes the
     * intent, which drives the app's failure toasts.
     */
    private fun checkActivities() = shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)

    @Test
    fun finishedPortalPageReopensButALoginPageIsNotSaved() {
        start().get().apply {
            finishPage(HOME + "docs")
            // The login page finishes last, yet the next start reopens docs.
            finishPage(LOGIN)
        }
        assertEquals(HOME + "docs", shadowOf(start().get().web).lastLoadedUrl)
    }

    @Test
    fun recreationRestoresHistoryAndWithAPinOnlyAfterUnlock() {
        val open = start()
        open.get().visit(HOME, HOME + "docs")
        // Without a PIN, recreation gives back the history at once.
        assertTrue(open.recreate().get().web.canGoBack())

        open.get().setPin()
        open.get().visit(HOME + "news")
        // With a PIN, the restored history is held back until unlock, then restored with news as
        // the current page.
        val locked = open.recreate().get()
        assertFalse(locked.web.canGoBack())
        locked.enter("1234")
        assertTrue(locked.web.canGoBack())
        assertEquals(HOME + "news", locked.web.url)
    }

    @Test
    fun recreationOnTheLockScreenLoadsTheLastPageAfterUnlock() {
        start().get().setPin()
        // setPin's logIn finished HOME + "home", so that is what unlock loads.
        val locked = start().recreate().get()
        locked.enter("1234")
        assertEquals(HOME + "home", shadowOf(locked.web).lastLoadedUrl)
    }

    @Test
    fun portalLinksStayOtherHostsOpenOutsideAndHttpIsRefused() {
        val activity = start().get()
        val client = shadowOf(activity.web).webViewClient
        // false lets the WebView load portal links itself; true means the activity handled the
        // link, here by an outside activity or a toast.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, link(HOME + "docs")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, link("https://example.org/a")))
        assertEquals("https://example.org/a", shadowOf(activity).nextStartedActivity.dataString)
        // Plain HTTP is refused even on the portal's host.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, link("http://app.portal.example/docs")))
        assertEquals("Открываются только HTTPS-ссылки", toast())
        checkActivities()
        assertTrue(client.shouldOverrideUrlLoading(activity.web, link("https://example.org/a")))
        assertEquals("Не удалось открыть внешнюю ссылку", toast())
    }

    @Test
    @Config(shadows = [ScriptsWebView::class])
    fun loginPageGetsItsTweaksAndEveryPageTheLogoutWatcher() {
        val activity = start().get()
        val scripts = Shadow.extract<ScriptsWebView>(activity.web).scripts
        activity.finishPage(LOGIN)
        // The login page gets two scripts, the login tweaks and the logout watcher; the docs page
        // adds one more, so drop(1) equalling two copies of scripts[1] shows the watcher is the
        // same text each time and docs got no tweaks.
        assertEquals(2, scripts.size)
        assertTrue(scripts[0].contains("brivozo-android-login-center") && scripts[0].contains("enableRememberMe"))
        activity.finishPage(HOME + "docs")
        assertEquals(listOf(scripts[1], scripts[1]), scripts.drop(1))
        assertTrue(scripts[1].contains("window.BrivozoAndroid.logout()"))
        assertTrue(shadowOf(activity.web).getJavascriptInterface("BrivozoAndroid") is MainActivity.BrivozoBridge)
    }

    @Test
    fun fileInputGetsThePickedFileOrNullAndAToastWithoutChooser() {
        val activity = start().get()
        val chrome = shadowOf(activity.web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        val file = Uri.parse("content://files/report.pdf")
        // The first round returns a picked file with RESULT_OK, the second cancels with no data;
        // each round starts a chooser and feeds its result back.
        for ((result, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            assertTrue(chrome.onShowFileChooser(activity.web, { answers += it }, params))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, data)
        }
        // The Uri arrays come from FileChooserParams.parseResult, supplied by the stubs'
        // ShadowFileChooserParams.
        assertArrayEquals(arrayOf(file), answers[0])
        assertNull(answers[1])
        checkActivities()
        // With no activity to take the chooser intent, onShowFileChooser returns false and toasts.
        assertFalse(chrome.onShowFileChooser(activity.web, { answers += it }, params))
        assertEquals("Не удалось открыть выбор файла", toast())
    }

    @Test
    fun httpsDownloadIsQueuedWithTheSessionAndHttpIsRefused() {
        val activity = start().get()
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(activity.web).downloadListener
        CookieManager.getInstance().setCookie(HOME, "sid=42")
        listener.onDownloadStart(HOME + "files/1", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        assertEquals("Файл скачивается", toast())
        val request = shadowOf(downloads.getRequest(0))
        // The title is taken from the content-disposition filename, and the request carries the
        // WebView's user agent and the portal's cookies.
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestAgent" })
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("sid=42") })

        listener.onDownloadStart("http://app.portal.example/files/2", "TestAgent", null, "application/pdf", 10)
        assertEquals("Скачивание доступно только по HTTPS", toast())
        // The HTTP download queued nothing, so the count stays at one.
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun backGoesBackInTheWebViewThenClosesAndClosesOnTheLockScreen() {
        val activity = start().get()
        activity.visit(HOME, HOME + "docs")
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, back calls goBack once and keeps the activity; once there is no earlier
        // entry, the next press finishes it.
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val offered = start().get()
        offered.visit(HOME, HOME + "docs")
        offered.logIn()
        offered.onBackPressedDispatcher.onBackPressed()
        // While the PIN offer is up, back finishes without touching the WebView history.
        assertEquals(0, shadowOf(offered.web).goBackInvocations)
        assertTrue(offered.isFinishing)
    }
}
