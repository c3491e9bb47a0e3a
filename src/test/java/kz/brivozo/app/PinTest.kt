/*
 * Tests the PIN lifecycle end to end: the setup offer after login, unlocking on a later start,
 * refusal when the stored hash or its key is damaged, and logout wiping everything. A second
 * start() in one test sees the first one's PIN because prefs and the keystore stub persist across
 * starts within a test.
 */
package kz.brivozo.app

import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PinTest : AppTest() {
    /**
     * Mode 0 is MODE_PRIVATE; pin_hash is read from this file.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("brivozo_secure", 0)

    @Test
    fun pinSetupAfterLoginChecksFormatAndConfirmationThenLocksTheNextStart() {
        val activity = start().get()
        activity.logIn()
        assertTrue(activity.lockShown)
        assertEquals("Установите PIN из 4 цифр", activity.text(R.id.lockMessage))
        activity.enter("12a")
        assertEquals("PIN должен состоять из 4 цифр", toast())
        activity.enter("1234")
        activity.enter("4321")
        assertEquals("PIN не совпадает", toast())
        // During confirmation the secondary button starts setup over, so the next two entries are
        // a fresh PIN and its confirmation.
        activity.click(R.id.secondaryButton)
        assertEquals("Установите PIN из 4 цифр", activity.text(R.id.lockMessage))
        activity.enter("1234")
        activity.enter("1234")
        assertFalse(activity.lockShown)
        assertEquals("PIN установлен", toast())
        assertTrue(start().get().lockShown)
    }

    @Test
    fun laterDismissesTheOfferForTheActivity() {
        val activity = start().get()
        activity.logIn()
        // On the offer the secondary button dismisses it, and a later page finish in the same
        // activity does not bring it back.
        activity.click(R.id.secondaryButton)
        assertFalse(activity.lockShown)
        activity.finishPage(HOME + "docs")
        assertFalse(activity.lockShown)
    }

    @Test
    fun unlockTakesOnlyTheRightPinAndClosesWithoutFingerprint() {
        enrolFingerprint(false)
        start().get().setPin()
        val activity = start().get()
        assertTrue(activity.lockShown)
        // Unlike setup, unlock gives one message for both a wrong PIN and a badly formed one.
        for (pin in listOf("1111", "12a")) {
            ShadowToast.reset()
            activity.enter(pin)
            assertEquals("Неверный PIN", toast())
            assertTrue(activity.lockShown)
        }
        activity.enter("1234")
        assertFalse(activity.lockShown)
        assertEquals(HOME + "home", shadowOf(activity.web).lastLoadedUrl)

        val other = start().get()
        // With no fingerprint enrolled, the secondary button reads Close and finishes the
        // activity.
        assertEquals("Закрыть", other.text(R.id.secondaryButton))
        other.click(R.id.secondaryButton)
        assertTrue(other.isFinishing)
    }

    @Test
    fun storedPinThatWasTamperedWithOrLostItsKeyRejectsEveryPin() {
        start().get().setPin()
        val stored = prefs.getString("pin_hash", null)!!
        // Replaces what precedes the first colon and keeps the rest, so the value still has two
        // parts but no longer matches what setPin wrote.
        prefs.edit().putString("pin_hash", "AAAAAAAAAAAAAAAA:" + stored.substringAfter(':')).commit()
        start().get().enter("1234")
        assertEquals("Неверный PIN", toast())

        prefs.edit().putString("pin_hash", stored).commit()
        // With the value restored, clearing the stub's keys stands for a device that lost the key;
        // the right PIN is still refused and the lock stays.
        keyStore.secretKeys.clear()
        ShadowToast.reset()
        val activity = start().get()
        activity.enter("1234")
        assertEquals("Неверный PIN", toast())
        assertTrue(activity.lockShown)
    }

    @Test
    fun logoutByTheBridgeOrALinkClearsTheSessionAndLoadsLogin() {
        val logouts = listOf<(MainActivity) -> Unit>(
            { (shadowOf(it.web).getJavascriptInterface("BrivozoAndroid") as MainActivity.BrivozoBridge).logout() },
            { assertTrue(shadowOf(it.web).webViewClient.shouldOverrideUrlLoading(it.web, link(HOME + "logout"))) }
        )
        for (logout in logouts) {
            val activity = start().get()
            activity.setPin()
            activity.finishPage(HOME + "docs")
            logout(activity)
            // After either route, prefs, keys and cookie are gone, the splash shows over the login
            // page, and a new start neither locks nor reopens docs.
            idle()
            assertTrue(prefs.all.isEmpty())
            assertTrue(keyStore.secretKeys.isEmpty())
            assertNull(CookieManager.getInstance().getCookie(HOME))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashContainer).visibility)
            assertEquals(LOGIN, shadowOf(activity.web).lastLoadedUrl)
            val next = start().get()
            assertFalse(next.lockShown)
            assertEquals(HOME, shadowOf(next.web).lastLoadedUrl)
        }
    }
}
