/*
 * Hosts one web portal in a WebView behind an optional local PIN or fingerprint lock, and shows a
 * splash screen until a page finishes loading. onCreate wires the views, then shows the unlock
 * screen if a PIN is stored, or opens the session directly. Navigation, downloads and uploads are
 * limited to HTTPS, and links to other hosts are handed to other apps. Once a non-login portal
 * page loads with cookies present, the user is offered a four-digit PIN, stored as a salted PBKDF2
 * hash encrypted with an AndroidKeyStore AES-GCM key. A logout, seen in a URL or reported by an
 * injected page script, wipes preferences, the key, web storage, cache, history and cookies, then
 * loads the login page.
 */
package kz.brivozo.app

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import java.security.KeyStore
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec

/**
 * One activity serves as splash, lock screen and browser. The lock screens reuse one container and
 * two buttons, and each screen replaces their text and click listeners. Whether lockContainer is
 * visible also decides what the back button does.
 */
class MainActivity : AppCompatActivity() {
    private companion object {
        /**
         * Compared case-insensitively wherever a portal URL is recognised. The injected logout
         * watcher repeats this host inside its regex, so the two must change together.
         */
        const val BRIVOZO_HOST = "app.portal.example"
        const val BRIVOZO_URL = "https://$BRIVOZO_HOST/"
        const val LOGIN_URL = "https://$BRIVOZO_HOST/login"
        const val PREFS = "brivozo_secure"
        /**
         * hasPin tests only for this key's presence. Its value is the "iv:ciphertext" string built
         * by encrypt.
         */
        const val KEY_PIN = "pin_hash"
        const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        /**
         * Written by saveLastBrivozoUrl and read by openBrivozoSession when there is no WebView
         * history to restore.
         */
        const val KEY_LAST_URL = "last_brivozo_url"
        const val KEYSTORE_ALIAS = "brivozo_pin_key"
        /**
         * Request code for the file chooser; onActivityResult matches it to answer uploadCallback.
         */
        const val FILE_CHOOSER_REQUEST = 1001
        /**
         * hideSplash keeps the splash visible for at least this long, measured from splashShownAt.
         */
        const val MIN_SPLASH_MS = 1200L
    }

    /**
     * Carries the DownloadListener arguments, except content length, from the listener through
     * handleDownload to enqueueDownload.
     */
    private data class PendingDownload(
        val url: String,
        val userAgent: String?,
        val contentDisposition: String?,
        val mimeType: String?
    )

    private lateinit var webView: WebView
    private lateinit var lockContainer: LinearLayout
    private lateinit var splashContainer: LinearLayout
    private lateinit var lockMessage: TextView
    private lateinit var pinInput: EditText
    private lateinit var primaryButton: Button
    private lateinit var secondaryButton: Button
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    /**
     * elapsedRealtime when onCreate ran. It is not reset on logout, so a later splash can fade
     * without waiting.
     */
    private var splashShownAt = 0L
    /**
     * Held rather than restored at once, because a PIN unlock may have to come before any page is
     * shown.
     */
    private var pendingWebViewState: Bundle? = null
    /**
     * At most one pending upload. onShowFileChooser answers any older callback with null before
     * storing a new one.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * First PIN typed during setup, compared on the confirm step. Both showPinUnlock and
     * showPinSetupFirstStep reset it to null.
     */
    private var pinSetupFirstEntry: String? = null
    /**
     * Set by "later" on the setup screen. It lives only as long as this activity instance, so a
     * new instance offers setup again.
     */
    private var setupDismissedForSession = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the window and inflated
        // layout use it.
        setTheme(R.style.Theme_Brivozo)
        super.onCreate(savedInstanceState)
        enableFullScreen()
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        lockContainer = findViewById(R.id.lockContainer)
        splashContainer = findViewById(R.id.splashContainer)
        // Recorded before any page can finish, so the first hideSplash call measures from here.
        splashShownAt = SystemClock.elapsedRealtime()
        lockMessage = findViewById(R.id.lockMessage)
        pinInput = findViewById(R.id.pinInput)
        primaryButton = findViewById(R.id.primaryButton)
        secondaryButton = findViewById(R.id.secondaryButton)

        val versionText = "ver. ${BuildConfig.VERSION_NAME}"
        findViewById<TextView>(R.id.splashVersion).text = versionText
        findViewById<TextView>(R.id.lockVersion).text = versionText

        pendingWebViewState = savedInstanceState
        setupWebView()
        setupBackHandling()

        // When a PIN exists, nothing is loaded until unlock succeeds; otherwise the portal opens
        // straight away.
        if (hasPin()) showUnlock() else openBrivozoSession()
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            saveFormData = false
            // Blocks HTTP subresources on HTTPS pages, in line with the HTTPS-only rule in
            // handleNavigation.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
        }
        // The name must match window.BrivozoAndroid in the injected logout watcher.
        webView.addJavascriptInterface(BrivozoBridge(), "BrivozoAndroid")
        // Cookies are kept and flushed so the portal login survives restarts; hasBrivozoCookies
        // relies on them when offering a PIN.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.webViewClient = object : WebViewClient() {
            // Both overloads go through handleNavigation; returning true cancels the load in the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleNavigation(request.url)

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                handleNavigation(Uri.parse(url))

            // Also catches logout URLs that start loading without passing
            // shouldOverrideUrlLoading, such as one reached through loadUrl. In that case it skips
            // super.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (isLogoutUrl(Uri.parse(url))) {
                    performLogout()
                    return
                }
                super.onPageStarted(view, url, favicon)
            }

            // Cookies are flushed before maybeOfferPinAfterLogin reads them, and the splash is
            // hidden on every finished page. Both scripts are injected again on each page because
            // a new document drops them.
            override fun onPageFinished(view: WebView, url: String) {
                CookieManager.getInstance().flush()
                hideSplash()
                saveLastBrivozoUrl(url)
                injectLoginTweaks(url)
                injectLogoutWatcher()
                maybeOfferPinAfterLogin(url)
                super.onPageFinished(view, url)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A still-pending earlier chooser is closed with null so its page is not left
                // waiting.
                uploadCallback?.onReceiveValue(null)
                uploadCallback = filePathCallback
                return try {
                    // createIntent builds the picker from the page's accept types and multiple
                    // flag; the result comes back in onActivityResult.
                    startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST)
                    true
                } catch (_: ActivityNotFoundException) {
                    uploadCallback = null
                    toast("Не удалось открыть выбор файла")
                    false
                }
            }
        }

        // Every WebView download goes through handleDownload's HTTPS check.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(PendingDownload(url, userAgent, contentDisposition, mimeType))
        }
    }

    private fun setupBackHandling() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While the lock screen is up, back closes the app instead of exposing the page
                // underneath.
                if (lockContainer.visibility == View.VISIBLE) {
                    finish()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets openBrivozoSession restore history instead of reloading after recreation.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Flushing here writes session cookies to storage before the process can be killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The immersive flags are applied again on resume and on regaining focus, since the system
        // can clear them.
        enableFullScreen()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // parseResult gives null when the user cancels, and the page's callback receives that
            // null.
            val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            uploadCallback?.onReceiveValue(results)
            uploadCallback = null
        }
    }

    private fun openBrivozoSession() {
        // Also serves as the success path of PIN and fingerprint unlock, so it hides the lock
        // screen first.
        lockContainer.visibility = View.GONE
        // The saved state is consumed once. Later calls, and a saved state without WebView history
        // (restoreState gives null), load the last saved URL, or the home page if none was saved.
        val state = pendingWebViewState
        pendingWebViewState = null
        if (state == null || webView.restoreState(state) == null) {
            webView.loadUrl(prefs.getString(KEY_LAST_URL, BRIVOZO_URL) ?: BRIVOZO_URL)
        }
    }

    private fun handleNavigation(uri: Uri): Boolean {
        // Any scheme other than https, such as http, tel or intent, is blocked with a toast and
        // never loaded.
        if (uri.scheme != "https") {
            toast("Открываются только HTTPS-ссылки")
            return true
        }

        // Portal pages stay in the WebView (false), except logout URLs, which trigger the local
        // wipe instead.
        if (uri.host.equals(BRIVOZO_HOST, ignoreCase = true)) {
            if (isLogoutUrl(uri)) {
                performLogout()
                return true
            }
            return false
        }

        // Other HTTPS hosts open in an external app. The result is true either way, so the WebView
        // never loads them.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            toast("Не удалось открыть внешнюю ссылку")
        }
        return true
    }

    private fun isLogoutUrl(uri: Uri): Boolean {
        if (!uri.host.equals(BRIVOZO_HOST, ignoreCase = true)) return false
        val path = uri.path.orEmpty()
        // Matches "logout" anywhere in the path, in any case. For example, "/account/Logout-all"
        // matches, which is broader than the watcher's regex.
        return path.contains("logout", ignoreCase = true)
    }

    /**
     * Runs on every finished page. It returns early once a PIN exists or setup was dismissed.
     * Example: "/dashboard" with cookies opens setup, while "/login" never does.
     */
    private fun maybeOfferPinAfterLogin(url: String) {
        if (hasPin() || setupDismissedForSession) return
        val uri = Uri.parse(url)
        val isBrivozo = uri.scheme == "https" && uri.host.equals(BRIVOZO_HOST, ignoreCase = true)
        val isLoginPage = uri.path.orEmpty().contains("login", ignoreCase = true)
        if (isBrivozo && !isLoginPage && hasBrivozoCookies()) showPinSetupFirstStep()
    }

    private fun hasBrivozoCookies(): Boolean {
        // getCookie gives null when the host has no cookies, and isNullOrBlank treats that as
        // logged out.
        val cookies = CookieManager.getInstance().getCookie(BRIVOZO_URL)
        return !cookies.isNullOrBlank()
    }

    private fun showUnlock() {
        showPinUnlock("Введите PIN для входа")
        // The PIN screen is always built first, so cancelling or failing the fingerprint prompt
        // leaves it ready underneath.
        if (canUseBiometric()) showBiometricPrompt()
    }

    private fun showPinUnlock(message: String) {
        hideSplash()
        lockContainer.visibility = View.VISIBLE
        // Clears any half-finished setup, since the buttons and message are shared with the setup
        // screens.
        pinSetupFirstEntry = null
        lockMessage.text = message
        pinInput.text?.clear()
        pinInput.visibility = View.VISIBLE
        primaryButton.text = "Войти"
        // The second button doubles as a fingerprint retry when biometrics are usable; otherwise
        // it closes the app.
        secondaryButton.text = if (canUseBiometric()) "Отпечаток пальца" else "Закрыть"

        primaryButton.setOnClickListener {
            val pin = pinInput.text.toString()
            // isValidPin runs first, so malformed input skips the PBKDF2 work in verifyPin.
            if (isValidPin(pin) && verifyPin(pin)) {
                openBrivozoSession()
            } else {
                pinInput.text?.clear()
                toast("Неверный PIN")
            }
        }
        secondaryButton.setOnClickListener {
            if (canUseBiometric()) showBiometricPrompt() else finish()
        }
    }

    private fun showPinSetupFirstStep() {
        hideSplash()
        lockContainer.visibility = View.VISIBLE
        // Switching into setup discards any earlier first entry, so "back" from the confirm step
        // starts over.
        pinSetupFirstEntry = null
        lockMessage.text = "Установите PIN из 4 цифр"
        pinInput.text?.clear()
        pinInput.visibility = View.VISIBLE
        primaryButton.text = "Продолжить"
        secondaryButton.text = "Позже"

        primaryButton.setOnClickListener {
            val pin = pinInput.text.toString()
            // Only four-digit input moves on; anything else keeps the user on this step with a
            // toast.
            if (!isValidPin(pin)) {
                toast("PIN должен состоять из 4 цифр")
                return@setOnClickListener
            }
            pinSetupFirstEntry = pin
            showPinSetupConfirmStep()
        }
        // "Later" hides the lock screen for this session; maybeOfferPinAfterLogin then stops
        // asking.
        secondaryButton.setOnClickListener {
            setupDismissedForSession = true
            lockContainer.visibility = View.GONE
        }
    }

    /**
     * Changes only the text and listeners; the lock container and input stay visible from the
     * first step.
     */
    private fun showPinSetupConfirmStep() {
        lockMessage.text = "Повторите PIN"
        pinInput.text?.clear()
        primaryButton.text = "Сохранить"
        secondaryButton.text = "Назад"

        primaryButton.setOnClickListener {
            val pin = pinInput.text.toString()
            // A mismatch clears the field but stays on the confirm step, keeping the first entry.
            if (pin != pinSetupFirstEntry) {
                pinInput.text?.clear()
                toast("PIN не совпадает")
                return@setOnClickListener
            }
            savePin(pin)
            // Saving a PIN also turns fingerprint unlock on; canUseBiometric still requires
            // enrolled strong biometrics.
            prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, true).apply()
            lockContainer.visibility = View.GONE
            toast("PIN установлен")
        }
        secondaryButton.setOnClickListener {
            showPinSetupFirstStep()
        }
    }

    /**
     * The "PIN" negative button ends the prompt through onAuthenticationError, which returns to
     * the PIN screen.
     */
    private fun showBiometricPrompt() {
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("PORTAL")
            .setSubtitle("Вход по отпечатку пальца")
            .setNegativeButtonText("PIN")
            .build()
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    openBrivozoSession()
                }

                // Every error, including cancel and the negative button, falls back to the PIN
                // screen with a shorter message.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    showPinUnlock("Введите PIN")
                }

                // A single unrecognised scan only shows a toast; the prompt stays open for another
                // try.
                override fun onAuthenticationFailed() {
                    toast("Отпечаток не распознан")
                }
            }
        )
        prompt.authenticate(promptInfo)
    }

    private fun canUseBiometric(): Boolean {
        // Both conditions must hold: the flag saved with the PIN, and the device reporting
        // BIOMETRIC_SUCCESS for strong authenticators.
        val enabled = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)
        if (!enabled) return false
        val manager = BiometricManager.from(this)
        return manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun handleDownload(download: PendingDownload) {
        // Non-HTTPS downloads are refused before anything is queued.
        if (Uri.parse(download.url).scheme != "https") {
            toast("Скачивание доступно только по HTTPS")
            return
        }
        enqueueDownload(download)
    }

    private fun enqueueDownload(download: PendingDownload) {
        // The file name is guessed twice with the same arguments, so the notification title and
        // the saved file name match.
        val request = DownloadManager.Request(Uri.parse(download.url))
            .setTitle(URLUtil.guessFileName(download.url, download.contentDisposition, download.mimeType))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(download.url, download.contentDisposition, download.mimeType)
            )

        if (!download.mimeType.isNullOrBlank()) request.setMimeType(download.mimeType)
        if (!download.userAgent.isNullOrBlank()) request.addRequestHeader("User-Agent", download.userAgent)
        // The WebView's cookies for this URL are copied into the request so the download runs
        // within the logged-in session.
        CookieManager.getInstance().getCookie(download.url)?.let {
            request.addRequestHeader("Cookie", it)
        }

        // Queueing returns at once; the system shows progress and a completion notification.
        getSystemService(DownloadManager::class.java).enqueue(request)
        toast("Файл скачивается")
    }

    /**
     * Only portal pages that are neither login nor logout are kept. For example, "/orders/5" is
     * saved, but "/login?next=/" is not.
     */
    private fun saveLastBrivozoUrl(url: String) {
        val uri = Uri.parse(url)
        val isBrivozo = uri.scheme == "https" && uri.host.equals(BRIVOZO_HOST, ignoreCase = true)
        val isLoginPage = uri.path.orEmpty().contains("login", ignoreCase = true)
        if (isBrivozo && !isLoginPage && !isLogoutUrl(uri)) {
            prefs.edit().putString(KEY_LAST_URL, url).apply()
        }
    }

    /**
     * Runs only on login pages of the portal host.
     */
    private fun injectLoginTweaks(url: String) {
        val uri = Uri.parse(url)
        val isLoginPage = uri.scheme == "https" && uri.host.equals(BRIVOZO_HOST, ignoreCase = true) &&
            uri.path.orEmpty().contains("login", ignoreCase = true)
        if (!isLoginPage) return

        // The style id keeps the styles from being added twice. The "remember me" checkbox is
        // found by keyword or, failing that, is the first checkbox. It is checked again at 400 and
        // 1200 ms for forms rendered late, and input and change events are fired so page scripts
        // see the change.
        val js = """
            (function() {
                if (document.getElementById('brivozo-android-login-center')) return;
                var style = document.createElement('style');
                style.id = 'brivozo-android-login-center';
                style.textContent = [
                    'html, body { min-height: 100vh !important; height: 100% !important; }',
                    'body { margin: 0 !important; }',
                    '#app, .app, main, body > div:first-child { min-height: 100vh !important; width: 100% !important; display: flex !important; align-items: center !important; justify-content: center !important; padding-top: 0 !important; padding-bottom: 0 !important; box-sizing: border-box !important; }',
                    '.login, .login-page, .auth, .auth-page, form { margin-top: 0 !important; }'
                ].join('\n');
                document.head.appendChild(style);

                function enableRememberMe() {
                    var fields = Array.prototype.slice.call(document.querySelectorAll('input[type="checkbox"]'));
                    var remember = fields.find(function(input) {
                        var text = [
                            input.name || '',
                            input.id || '',
                            input.value || '',
                            input.closest('label') ? input.closest('label').innerText : '',
                            input.parentElement ? input.parentElement.innerText : ''
                        ].join(' ').toLowerCase();
                        return text.indexOf('remember') !== -1 ||
                            text.indexOf('запомнить') !== -1 ||
                            text.indexOf('меня') !== -1;
                    }) || fields[0];

                    if (remember && !remember.checked) {
                        remember.checked = true;
                        remember.dispatchEvent(new Event('input', { bubbles: true }));
                        remember.dispatchEvent(new Event('change', { bubbles: true }));
                    }
                }

                enableRememberMe();
                setTimeout(enableRememberMe, 400);
                setTimeout(enableRememberMe, 1200);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // Notifies the app through the JS bridge when the page triggers a logout link or form.
    private fun injectLogoutWatcher() {
        // The window flag stops a second injection into the same document from adding duplicate
        // listeners. Capture-phase listeners run before the page's own click and submit handlers.
        val js = """
            (function() {
                if (window.__brivozoLogoutWatcher) return;
                window.__brivozoLogoutWatcher = true;
                function isLogout(url) {
                    return /^https:\/\/app\.portal\.example\//.test(url || '') && /\/logout(\?|$|\/)/.test(url || '');
                }
                document.addEventListener('click', function(event) {
                    var node = event.target;
                    while (node && node.tagName !== 'A') node = node.parentElement;
                    if (node && isLogout(node.href)) window.BrivozoAndroid.logout();
                }, true);
                document.addEventListener('submit', function(event) {
                    if (event.target && isLogout(event.target.action)) window.BrivozoAndroid.logout();
                }, true);
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    /**
     * Bridge methods are called off the UI thread, so logout moves to it before touching views.
     */
    inner class BrivozoBridge {
        @JavascriptInterface
        fun logout() {
            runOnUiThread { performLogout() }
        }
    }

    private fun performLogout() {
        // clear() removes every preference, including the PIN hash and the biometric flag, so the
        // next launch opens without a lock.
        prefs.edit().clear().remove(KEY_LAST_URL).apply()
        // Deleting the key makes any leftover ciphertext undecryptable; getPinSecretKey creates a
        // fresh key on the next save.
        deletePinKey()
        WebStorage.getInstance().deleteAllData()
        webView.clearCache(true)
        webView.clearHistory()
        // The login page loads only after cookie removal completes, so it cannot be sent the old
        // session.
        CookieManager.getInstance().removeAllCookies {
            CookieManager.getInstance().flush()
            runOnUiThread {
                lockContainer.visibility = View.GONE
                // The splash covers the reload and is faded by the next onPageFinished.
                splashContainer.visibility = View.VISIBLE
                webView.loadUrl(LOGIN_URL)
            }
        }
    }

    private fun hideSplash() {
        // Example: called 500 ms after onCreate, remaining is 700, so the call is posted again
        // after 700 ms.
        val elapsed = SystemClock.elapsedRealtime() - splashShownAt
        val remaining = MIN_SPLASH_MS - elapsed
        if (remaining > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                hideSplash()
            }, remaining)
            return
        }

        // onPageFinished fires repeatedly; this skips a splash already hidden or already fading,
        // since alpha is below 1 while fading.
        if (splashContainer.visibility != View.VISIBLE || splashContainer.alpha != 1f) return
        splashContainer.animate()
            .alpha(0f)
            .setDuration(220L)
            .withEndAction {
                splashContainer.visibility = View.GONE
                // Alpha is reset so a later showing, such as after logout, starts fully opaque.
                splashContainer.alpha = 1f
            }
            .start()
    }

    private fun enableFullScreen() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Sticky immersive mode lets a swipe show the bars briefly, then hides them again.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun hasPin(): Boolean = prefs.contains(KEY_PIN)

    private fun savePin(pin: String) {
        // Each save uses a fresh 16-byte random salt, stored next to the hash as "v1:salt:hash"
        // before the whole string is encrypted.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val hash = hashPin(pin, salt)
        val stored = "v1:${b64(salt)}:${b64(hash)}"
        prefs.edit().putString(KEY_PIN, encrypt(stored)).apply()
    }

    private fun verifyPin(pin: String): Boolean {
        // A missing value, a malformed string, a missing key or a failed GCM tag check all end as
        // a failed PIN, not a crash.
        val stored = try {
            val encrypted = prefs.getString(KEY_PIN, null) ?: return false
            decrypt(encrypted)
        } catch (_: Exception) {
            return false
        }
        val parts = stored.split(":")
        // Anything other than three parts tagged "v1" is rejected before decoding.
        if (parts.size != 3 || parts[0] != "v1") return false
        val salt = Base64.decode(parts[1], Base64.NO_WRAP)
        val expected = Base64.decode(parts[2], Base64.NO_WRAP)
        val actual = hashPin(pin, salt)
        return slowEquals(expected, actual)
    }

    private fun hashPin(pin: String, salt: ByteArray): ByteArray {
        // 120,000 iterations producing 256 bits, a 32-byte hash. SHA-1 is used only if the SHA-256
        // factory cannot be obtained.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        val factory = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        } catch (_: Exception) {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        }
        return factory.generateSecret(spec).encoded
    }

    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed; the keystore key requires randomized encryption, so the cipher
        // generates one, which is read back and stored.
        cipher.init(Cipher.ENCRYPT_MODE, getPinSecretKey())
        val iv = cipher.iv
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return "${b64(iv)}:${b64(encrypted)}"
    }

    private fun decrypt(value: String): String {
        val parts = value.split(":")
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length is 128 bits, matching what encryption produced. Input without two
        // colon-separated parts throws, which verifyPin catches.
        cipher.init(Cipher.DECRYPT_MODE, getPinSecretKey(), GCMParameterSpec(128, iv))
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }

    /**
     * Returns the existing keystore key under the alias, or creates an AES-GCM key there; its
     * material stays in the keystore.
     */
    private fun getPinSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    private fun deletePinKey() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Deletion is skipped when the alias is absent, so logout works without a PIN ever being
        // set.
        if (keyStore.containsAlias(KEYSTORE_ALIAS)) keyStore.deleteEntry(KEYSTORE_ALIAS)
    }

    /**
     * Exactly four characters, each accepted by Char.isDigit. For example, "0420" passes, while
     * "12a4" and "12345" fail.
     */
    private fun isValidPin(pin: String): Boolean = pin.length == 4 && pin.all { it.isDigit() }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    // Constant-time comparison of the stored and computed hashes.
    private fun slowEquals(a: ByteArray, b: ByteArray): Boolean {
        // A length difference starts diff as non-zero. Bytes missing from b are compared as 0, and
        // the result is true only when the sizes match and every byte is equal.
        var diff = a.size xor b.size
        for (i in a.indices) {
            diff = diff or (a[i].toInt() xor (b.getOrNull(i)?.toInt() ?: 0))
        }
        return diff == 0
    }

    private fun toast(message: String) {
        // A short toast, used for every user-facing error and confirmation in this activity.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
