/*
 * Runs the sign-up screen. The register button hands the three field texts to RegisterViewModel,
 * and the view model's uiState LiveData drives the screen in return: it swaps the button label for
 * a progress view while loading, and closes the screen with RESULT_OK once registration completes.
 * The edit-text helpers recolour each field's background from its content and focus state. The
 * spannable texts add a clickable log-in link and terms links. Logging in through that link also
 * ends this screen with RESULT_OK, so a caller gets the same result either way.
 */
package de.blinkt.openvpn.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import de.blinkt.openvpn.viewmodel.RegisterViewModel
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_register.*
import lt.neworld.spanner.Spanner
import lt.neworld.spanner.Spans
import org.koin.androidx.viewmodel.ext.android.getViewModel

class RegisterActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code for callers that start this screen for a result; inside this class only
         * LoginActivity.REQUEST_CODE is checked.
         */
        const val REQUEST_CODE = 634

        fun createIntent(context: Context): Intent {
            return Intent(context, RegisterActivity::class.java)
        }
    }

    /**
     * Koin resolves the view model on first access, which happens in onCreate when uiState is
     * observed. NONE skips locking, since the only accesses are from onCreate and the click
     * listener, both on the main thread.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<RegisterViewModel>() }

    /**
     * States the view model posts: Loading switches the busy look on or off, and Completed ends
     * the activity.
     */
    sealed class RegisterUiState {
        data class Loading(val isLoading: Boolean) : RegisterUiState()
        object Completed : RegisterUiState()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        tvRegister.setOnClickListener {
            // No validation happens here; blank or null values go to doRegister as they are.
            val email = etEmail.text?.toString()
            val password = etPassword.text?.toString()
            val confirmPassword = etConfirmPassword.text?.toString()
            viewModel.doRegister(email, password, confirmPassword)
        }
        setupEditTexts()
        viewModel.uiState.observe(this, Observer {
            when (it) {
                is RegisterUiState.Loading -> {
                    if (it.isLoading) {
                        // The label is cleared so the progress view shows in its place, and the
                        // else branch restores it.
                        tvRegister.text = ""
                        loading.visibility = View.VISIBLE
                    } else {
                        tvRegister.text = "Register"
                        loading.visibility = View.GONE
                    }
                }
                is RegisterUiState.Completed -> {
                    // The caller receives RESULT_OK before the screen closes.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })
        setupSpannableTexts()
    }

    private fun setupSpannableTexts() {
        val loginText = Spanner()
            .append(
                "Existing User? ",
                Spans.foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Log in",
                Spans.click {
                    // REORDER_TO_FRONT brings an existing LoginActivity forward instead of
                    // stacking a new one. Its result comes back through onActivityResult.
                    startActivityForResult(
                        Intent(this@RegisterActivity, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        LoginActivity.REQUEST_CODE
                    )
                },
                Spans.foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
        tvLogin.text = loginText
        // Without LinkMovementMethod the click spans would not react to taps.
        tvLogin.movementMethod = LinkMovementMethod()
        val agreementText = Spanner()
            .append(
                "By clicking Login and Register, you agree to our ",
                Spans.foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Terms of Service",
                Spans.click {
                    DialogAboutUs(
                        this, DialogAboutUs.Mode.TERMS
                    ).show()
                },
                Spans.foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
            .append(
                " and ",
                Spans.foreground(ContextCompat.getColor(this, R.color.text_light_gray))
            )
            .append(
                "Privacy Policy",
                Spans.click {
                    DialogAboutUs(
                        this, DialogAboutUs.Mode.TERMS
                    ).show()
                },
                Spans.foreground(ContextCompat.getColor(this, R.color._blue_purple))
            )
        tvTOS.text = agreementText
        tvTOS.movementMethod = LinkMovementMethod()
    }

    private fun setupEditTexts() {
        setEditTextListeners(etEmail)
        setEditTextListeners(etPassword)
        setEditTextListeners(etConfirmPassword)
    }

    private fun setEditTextListeners(et: EditText) {
        // Captured by both listeners below: the text watcher records the latest text so the focus
        // listener knows whether the field is filled.
        var txt: String? = null
        et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                txt = s?.toString()
                // An empty field gets the blue stroke, the same look as focus, and typed content
                // switches it to the filled gray background.
                if (txt.isNullOrBlank()) {
                    et.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
                } else {
                    et.setBackgroundResource(R.drawable.rect_rounded_fade_gray)
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // A filled field keeps its gray look, so only an empty field toggles between blue
        // (focused) and gray stroke (unfocused). Before any typing txt is still null, so the
        // toggle applies.
        et.setOnFocusChangeListener { _, hasFocus ->
            if (!txt.isNullOrBlank()) return@setOnFocusChangeListener

            if (hasFocus) {

                et.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
            } else {
                et.setBackgroundResource(R.drawable.rect_rounded_stroke_gray)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A successful login from the link also finishes this screen with RESULT_OK, passing
        // success up to whoever started registration. Any other result leaves the screen open.
        if (requestCode == LoginActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
