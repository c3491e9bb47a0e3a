package kz.brivozo.app

import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.security.Security
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub

const val HOME = "https://app.portal.example/"
const val LOGIN = "https://app.portal.example/login"

/** Runs each test with the device's keystore in place, starting MainActivity as Android does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val keyStore = AndroidKeyStoreStub()

    @Before
    fun addKeyStore() {
        // Security providers are JVM-wide and addProvider ignores a name already installed, so the
        // @After removal keeps the next test from finding this test's provider and its keys.
        Security.addProvider(keyStore)
    }

    @After
    fun removeKeyStore() {
        Security.removeProvider(keyStore.name)
    }

    /** Starts the activity that the package's launcher entry names. */
    fun start(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(activity, intent).setup()
    }

    /** Robolectric's device has a strong biometric enrolled unless told otherwise. */
    fun enrolFingerprint(enrolled: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(enrolled)
    }
}

val MainActivity.web: WebView get() = findViewById(R.id.webView)

val MainActivity.lockShown get() = findViewById<View>(R.id.lockContainer).visibility == View.VISIBLE

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

fun MainActivity.finishPage(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

fun MainActivity.enter(pin: String) {
    // The same field and button serve both setting a PIN and unlocking.
    findViewById<TextView>(R.id.pinInput).text = pin
    click(R.id.primaryButton)
}

/** Finishes a portal page with a session cookie set, as after logging in. */
fun MainActivity.logIn() {
    CookieManager.getInstance().setCookie(HOME, "sid=1")
    finishPage(HOME + "home")
}

/** Logs in to the portal and sets the PIN 1234 through the setup offer. */
fun MainActivity.setPin() {
    logIn()
    // The second entry confirms the first.
    enter("1234")
    enter("1234")
}

/**
 * A main-frame GET with a user gesture and no headers, for calling shouldOverrideUrlLoading.
 */
fun link(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * Moves the main looper's clock forward by millis and runs what falls due; with 0 it runs only
 * work already due.
 */
fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
