/*
 * Drives the login, register and forgot-password screens and the profile fragment against the test
 * backend. It checks the validation toasts, what the server's answers leave in the shared
 * preferences, and which screens or dialogs each link opens. Each test sets backend.answers before
 * the click that sends the request. It then waits with Host.waitFor or toastAfter, because the
 * answer is handled off the main thread. backend.requests keeps every call, so a test can read the
 * body that was sent.
 */
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.blinkt.openvpn.activities.ForgotPasswordActivity
import de.blinkt.openvpn.activities.LoginActivity
import de.blinkt.openvpn.activities.MainActivity
import de.blinkt.openvpn.activities.RegisterActivity
import de.blinkt.openvpn.fragments.DialogAboutUs
import de.blinkt.openvpn.fragments.FreyaProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : HostedTest() {
    /**
     * A successful account answer; the login and register tests expect its token "tok-1", id "7"
     * and email to be stored afterwards.
     */
    private val user = """{"status":"success","message":null,"api_token":"tok-1","user":{"email":"user@example.org","username":"user@example.org","id":"7"}}"""

    /**
     * Sets each view's text in turn; every id must name a TextView or a subclass such as EditText.
     */
    private fun Activity.fill(vararg fields: Pair<Int, String>) = fields.forEach { (id, text) -> findViewById<TextView>(id).text = text }

    /**
     * Idles the main looper after the click, so work that the click handler posted has run before
     * the caller asserts.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { Host.idle() }

    /** Clicks [id] and returns the toast that the answer to [request] brings; earlier toasts are cleared first. */
    private fun Activity.toastAfter(id: Int, request: String): String {
        ShadowToast.reset()
        click(id)
        // take blocks until a request for this path has reached the backend, so the wait below
        // starts only after the request has gone out.
        backend.take(request)
        Host.waitFor("toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * Each call takes the next started intent off the queue and throws if the activity started
     * nothing.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test fun loginChecksItsFieldsThenStoresTheTokenAndUser() {
        backend.answers["login"] = Backend.json(user)
        val login = Host.launch(LoginActivity::class.java)
        login.click(R.id.tvLogin)
        // The empty-field check answers with a toast and sends nothing. The paths() check below
        // confirms that only one login request reached the backend.
        assertEquals("Complete all fields", ShadowToast.getTextOfLatestToast())
        login.fill(R.id.etEmail to "user@example.org", R.id.etPassword to "pw")
        login.click(R.id.tvLogin)
        Host.waitFor("login") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // The values come from the user answer above: the token, the user's id and the user's
        // email.
        assertEquals(listOf("tok-1", "7", "user@example.org"), listOf(prefs.token, prefs.userId, prefs.email))
        assertEquals(listOf("login"), backend.paths())
        val body = backend.take("login").body.readUtf8()
        // The body is passed as the assertion message, so a failure shows what was actually sent.
        assertTrue(body, "\"username\":\"user@example.org\"" in body && "\"password\":\"pw\"" in body)
    }

    @Test fun loginFailsWithoutATokenAndShowsTheServersMessage() {
        val login = Host.launch(LoginActivity::class.java)
        login.fill(R.id.etEmail to "user@example.org", R.id.etPassword to "pw")
        // A "success" status with a null token still counts as a failure: the screen shows "Login
        // failed" and stores no token.
        backend.answers["login"] = Backend.json("""{"status":"success","message":null,"api_token":null,"user":null}""")
        assertEquals("Login failed", login.toastAfter(R.id.tvLogin, "login"))
        assertEquals("", prefs.token)
        // Clearing the record makes the next take wait for the new request, since it returns the
        // earliest match and would otherwise find the first one at once.
        backend.requests.clear()
        backend.answers["login"] = Backend.json("""{"status":"error","message":"These credentials do not match our records."}""")
        assertEquals("These credentials do not match our records.", login.toastAfter(R.id.tvLogin, "login"))
        assertFalse(login.isFinishing)
        assertEquals("Log in", login.findViewById<TextView>(R.id.tvLogin).text)
    }

    @Test fun loginLinksAreColouredAndOpenTheirTargets() {
        val login = Host.launch(LoginActivity::class.java)
        login.click(R.id.tvForgotPass)
        assertEquals(ForgotPasswordActivity::class.java.name, started(login))
        val signUp = login.findViewById<TextView>(R.id.tvRegister)
        val text = signUp.text as Spanned
        // The sign-up text must carry exactly two colour spans, gray then blue-purple in that
        // order, and one clickable span that opens the register screen.
        assertEquals(listOf(R.color.text_light_gray, R.color._blue_purple).map { ContextCompat.getColor(login, it) },
            text.getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor })
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(signUp)
        assertEquals(RegisterActivity::class.java.name, started(login))
        val terms = login.findViewById<TextView>(R.id.tvTOS)
        (terms.text as Spanned).getSpans(0, terms.text.length, ClickableSpan::class.java).first().onClick(terms)
        assertEquals(DialogAboutUs.Mode.TERMS, (ShadowDialog.getLatestDialog() as DialogAboutUs).mode)
    }

    @Test fun registerChecksItsFieldsThenStoresTheTokenAndUser() {
        backend.answers["register"] = Backend.json(user)
        val register = Host.launch(RegisterActivity::class.java)
        // Each triple is email, password and confirmation. The three cases hit the empty-field,
        // email-format and mismatch checks in turn, each with its own toast and no request.
        val checks = listOf(
            Triple("", "pw", "pw") to "Complete all fields",
            Triple("not-an-email", "pw", "pw") to "Email is not valid",
            Triple("user@example.org", "pw", "other") to "Passwords are not equal",
        )
        for ((fields, toast) in checks) {
            register.fill(R.id.etEmail to fields.first, R.id.etPassword to fields.second, R.id.etConfirmPassword to fields.third)
            register.click(R.id.tvRegister)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertTrue(backend.paths().isEmpty())
        register.fill(R.id.etConfirmPassword to "pw")
        register.click(R.id.tvRegister)
        Host.waitFor("register") { register.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)
        assertEquals(listOf("tok-1", "7", "user@example.org"), listOf(prefs.token, prefs.userId, prefs.username))

        val again = Host.launch(RegisterActivity::class.java)
        val logIn = again.findViewById<TextView>(R.id.tvLogin)
        (logIn.text as Spanned).getSpans(0, logIn.text.length, ClickableSpan::class.java).single().onClick(logIn)
        assertEquals(LoginActivity::class.java.name, started(again))
    }

    @Test fun registerShowsTheServersMessageAndFailsWithoutAToken() {
        val register = Host.launch(RegisterActivity::class.java)
        register.fill(R.id.etEmail to "user@example.org", R.id.etPassword to "pw", R.id.etConfirmPassword to "pw")
        backend.answers["register"] = Backend.json("""{"status":"error","message":"The email has already been taken."}""")
        assertEquals("The email has already been taken.", register.toastAfter(R.id.tvRegister, "register"))
        backend.requests.clear()
        // As with login, a success status without a token is reported as "Registration failed",
        // and the screen stays open.
        backend.answers["register"] = Backend.json("""{"status":"success","message":null,"api_token":null}""")
        assertEquals("Registration failed", register.toastAfter(R.id.tvRegister, "register"))
        assertFalse(register.isFinishing)
        assertEquals("", prefs.token)
    }

    @Test fun forgotPasswordSendsTheEmailAsAFormAndShowsSuccess() {
        val forgot = Host.launch(ForgotPasswordActivity::class.java)
        forgot.click(R.id.tvRequest)
        assertEquals("Complete all fields", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.paths().isEmpty())
        // The key is the path after api/app/, which is how Backend picks the answer.
        backend.answers["password/email"] = Backend.json("""{"status":"error","message":"We can't find a user with that email address."}""")
        forgot.fill(R.id.etEmail to "user@example.org")
        assertEquals("We can't find a user with that email address.", forgot.toastAfter(R.id.tvRequest, "password/email"))
        // An error status leaves the success text hidden.
        assertEquals(View.GONE, forgot.findViewById<View>(R.id.tvSuccess).visibility)
        backend.answers["password/email"] = Backend.json("""{"status":"success","message":"sent"}""")
        forgot.click(R.id.tvRequest)
        Host.waitFor("success") { forgot.findViewById<View>(R.id.tvSuccess).visibility == View.VISIBLE }
        val request = backend.requests.last()
        // Login's body was checked as JSON fields; this request must instead go out as a multipart
        // form carrying an email field.
        assertTrue(request.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = request.body.readUtf8()
        assertTrue(body, "name=\"email\"" in body && "user@example.org" in body)
        forgot.click(R.id.ivBack)
        assertTrue(forgot.isFinishing)
    }

    @Test fun profileShowsTheUserAndItsActions() {
        // With a token stored before launch, the profile shows the stored user and hides its login
        // entry.
        prefs.token = "t"
        prefs.username = "someone"
        prefs.email = "user@example.org"
        val main = Host.launch(MainActivity::class.java)
        val profile = FreyaProfileFragment.getInstance()
        // commitNow places the fragment synchronously, so requireView works on the next line.
        main.supportFragmentManager.beginTransaction().replace(R.id.container, profile).commitNow()
        val view = profile.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        fun click(id: Int) = view.findViewById<View>(id).performClick().also { Host.idle() }
        assertEquals("someone" to "user@example.org", text(R.id.tvUsername) to text(R.id.tvEmail))
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvLogin).visibility)
        click(R.id.tvAbout)
        val about = ShadowDialog.getLatestDialog() as DialogAboutUs
        assertEquals("v1.0", about.findViewById<TextView>(R.id.tvVersion).text)
        click(R.id.tvPrivacy)
        assertEquals(DialogAboutUs.Mode.TERMS, (ShadowDialog.getLatestDialog() as DialogAboutUs).mode)
        click(R.id.tvHelp)
        // Help opens a link through an ACTION_VIEW intent instead of one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        click(R.id.tvLogout)
        // Logout empties the token, and the fragment at once shows the login entry and an empty
        // username.
        assertEquals("", prefs.token)
        assertEquals(View.VISIBLE to "", view.findViewById<View>(R.id.tvLogin).visibility to text(R.id.tvUsername))
        click(R.id.tvRegister)
        assertEquals(RegisterActivity::class.java.name, started(main))
        click(R.id.tvLogin)
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        prefs.token = "t2"
        prefs.email = "again@example.org"
        // The RESULT_OK for the login intent makes the fragment read the preferences again, so the
        // newly stored email appears.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null)
        assertEquals("again@example.org", text(R.id.tvEmail))
    }
}
