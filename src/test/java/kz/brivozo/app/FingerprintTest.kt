/*
 * Checks the fingerprint path of the lock screen through Robolectric's shadow BiometricPrompt:
 * success opens the last page, a failed match is toasted, a cancel falls back to the PIN, and no
 * prompt appears without enrolment.
 */
package kz.brivozo.app

import android.hardware.biometrics.BiometricPrompt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

class FingerprintTest : AppTest() {
    private fun startLocked(): MainActivity {
        // The first activity sets the PIN, and only a second start finds it and shows the lock;
        // idle() runs pending main-looper work before the prompt is checked.
        start().get().setPin()
        return start().get().also { idle() }
    }

    @Test
    fun fingerprintOpensThePortalAndAFailedTryIsToldOf() {
        val activity = startLocked()
        assertTrue(activity.lockShown)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals("Отпечаток пальца", activity.text(R.id.secondaryButton))
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        assertEquals("Отпечаток не распознан", toast())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertFalse(activity.lockShown)
        // HOME + "home" is the page logIn finished before the PIN was set.
        assertEquals(HOME + "home", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun anErrorOrThePinButtonReturnsToThePinScreen() {
        val activity = startLocked()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "PIN")
        idle()
        assertTrue(activity.lockShown)
        assertEquals("Введите PIN", activity.text(R.id.lockMessage))
        activity.enter("1234")
        assertFalse(activity.lockShown)
    }

    @Test
    fun withoutAnEnrolledFingerprintNoPromptIsShown() {
        enrolFingerprint(false)
        assertTrue(startLocked().lockShown)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }
}
