/*
 * Login screen that sends the typed email and password to LoginViewModel.doLogin and reacts to the
 * view model's uiState. A Loading state swaps the button label for a spinner. A Completed state
 * returns RESULT_OK and closes the screen. The sign-up link starts RegisterActivity for a result,
 * and a successful registration also closes this screen. Each text field gets a TextWatcher and a
 * focus listener that share the watcher's cached text to pick a background drawable.
 */
package de.blinkt.openvpn.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import de.blinkt.openvpn.R
import de.blinkt.openvpn.fragments.DialogAboutUs
import de.blinkt.openvpn.viewmodel.LoginViewModel

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.activity_login.*

import lt.neworld.spanner.Spanner
import lt.neworld.spanner.Spans.click
import lt.neworld.spanner.Spans.foreground

import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginActivity : AppCompatActivity() {
    /**
     * NONE skips locking; the first access happens on the main thread in onCreate, so the view
     * model is resolved there.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<LoginViewModel>() }

    /**
     * States the view model publishes: Loading toggles the progress display, and Completed ends
     * this screen successfully.
     */
    sealed class LoginUiState {
        data class Loading(val isLoading: Boolean) : LoginUiState()
        object Completed : LoginUiState()
    }

    companion object {
        /**
         * Request code a caller can use with startActivityForResult; on success this activity
         * answers with RESULT_OK.
         */
        const val REQUEST_CODE = 785
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tvLogin.setOnClickListener {
            // Field contents go through unchanged as nullable strings, with no trimming or checks
            // here.
            viewModel.doLogin(etEmail.text?.toString(), etPassword.text?.toString())
        }

        tvForgotPass.setOnClickListener {
            startActivity(ForgotPasswordActivity.createIntent(this))
        }

        // Observing with the activity as lifecycle owner delivers states only while the screen is
        // active and drops the observer on destroy.
        viewModel.uiState.observe( this, Observer { state ->
            when (state) {
                is LoginUiState.Loading -> {
                    if (state.isLoading) {
                        // Clearing the label leaves the button area free for the spinner while the
                        // request runs.
                        tvLogin.text = ""
                        loading.visibility = View.VISIBLE
                    } else {
                        tvLogin.text = "Log in"
                        loading.visibility = View.GONE
                    }
                }
                is LoginUiState.Completed -> {
                    // The result must be set before finish so the caller receives RESULT_OK.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })

        // These run after setContentView because the synthetic view references need the inflated
        // layout.
        setupEditTexts()
        setupSpannableTexts()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RegisterActivity.REQUEST_CODE is the code used for the sign-up link, so a successful
        // registration also closes this screen with RESULT_OK.
        if (requestCode == RegisterActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }

        // The superclass still receives every result, including ones this screen handles.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setupSpannableTexts() {
        tvRegister.text = Spanner()
            .append(
                "No account? ",
                foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Sign up",
                click {
                    val intent = Intent(this, RegisterActivity::class.java).apply {
                        // If a RegisterActivity is already in the task, it is brought forward
                        // instead of stacking a second copy.
                        addFlags(FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                    startActivityForResult(intent, RegisterActivity.REQUEST_CODE)
                },
                foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
        // Without LinkMovementMethod, taps never reach the click spans, so the link text would be
        // inert.
        tvRegister.movementMethod = LinkMovementMethod()

        tvTOS.text = Spanner()
            .append(
                "By clicking Login and Register, you agree to our ",
                foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Terms of Service",
                click {
                    DialogAboutUs(this, DialogAboutUs.Mode.TERMS).show()
                },
                foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
            .append(
                " and ",
                foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Privacy Policy",
                click {
                    DialogAboutUs(this, DialogAboutUs.Mode.TERMS).show()
                },
                foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
        tvTOS.movementMethod = LinkMovementMethod()
    }

    private fun setupEditTexts() {
        setEditTextListeners(etEmail)
        setEditTextListeners(etPassword)
    }

    private fun setEditTextListeners(et: EditText) {
        val textWatcher = object : TextWatcher {
            // Holds the latest text so the focus listener can tell if the field is empty; it stays
            // null until the first edit, which counts as empty.
            var txt: String? = null
            override fun afterTextChanged(edit: Editable?) {
                txt = edit?.toString()
                // An empty field, including one cleared to spaces, shows the blue stroke; any
                // other text shows the faded gray fill.
                if (txt.isNullOrBlank()) {
                    et.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
                } else {
                    et.setBackgroundResource(R.drawable.rect_rounded_fade_gray)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        }
        et.addTextChangedListener(textWatcher)


        // Focus only changes the background while the field is still empty
        et.setOnFocusChangeListener { _, hasFocus ->
            if (textWatcher.txt.isNullOrBlank()) {
                // Worked case: an untouched field that gains focus turns blue and turns
                // gray-stroked on losing it; once it holds text, focus changes leave the faded
                // gray background alone.
                if (hasFocus) {
                    et.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
                } else {
                    et.setBackgroundResource(R.drawable.rect_rounded_stroke_gray)
                }
            }
        }

    }


}
