/*
 * Lets the user request a password reset by email. Tapping the request button passes the field's
 * text to the view model, and the view model's uiState LiveData drives the spinner, the button
 * label and a success message. The email field's background shows both its content and its focus.
 * A text watcher and a focus listener share the local txt variable, and the focus listener defers
 * to the watcher whenever txt holds non-blank text.
 */
package de.blinkt.openvpn.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.ForgotPasswordViewModel
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_forgot_password.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ForgotPasswordActivity : AppCompatActivity() {

    /**
     * Loading switches the spinner on or off. Completed only reveals the success text, and nothing
     * here hides it again.
     */
    sealed class ForgotPassUiState {
        data class Loading(val isLoading: Boolean) : ForgotPassUiState()
        object Completed : ForgotPassUiState()
    }

    /**
     * The view model is resolved on first use inside onCreate. NONE skips locking, which relies on
     * access from the main thread only.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<ForgotPasswordViewModel>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        tvRequest.setOnClickListener {
            // If the field's text is null, null is passed on unchanged.
            viewModel.sendForgotPassRequest(etEmail.text?.toString())
        }
        ivBack.setOnClickListener {
            onBackPressed()
        }


        // Both listeners below capture this variable. It stays null until the first edit, so the
        // focus listener treats an untouched field as empty.
        var txt : String? = null

        etEmail.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                txt = s?.toString()
                // Blank text such as "  " counts as empty and gets the blue stroke, the same look
                // as an empty focused field.
                if(!txt.isNullOrBlank()){
                    etEmail.setBackgroundResource(R.drawable.rect_rounded_fade_gray)
                } else{
                    etEmail.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        etEmail.setOnFocusChangeListener { v, hasFocus ->
            // A filled-in field keeps the background set by the text watcher
            if(!txt.isNullOrBlank()){
                return@setOnFocusChangeListener
            }

            if(hasFocus){
                etEmail.setBackgroundResource(R.drawable.rect_rounded_stroke_blue)
            } else{
                etEmail.setBackgroundResource(R.drawable.rect_rounded_stroke_gray)
            }
        }

        viewModel.uiState.observe(this, Observer {
            when(it){
                is ForgotPassUiState.Loading -> {
                    if(it.isLoading){
                        // The label is cleared so the spinner shows alone while the request runs.
                        tvRequest.text = ""
                        loading.visibility = View.VISIBLE
                    } else{
                        tvRequest.text = "Continue"
                        loading.visibility = View.GONE
                    }
                }
                ForgotPassUiState.Completed -> {
                    tvSuccess.visibility = View.VISIBLE
                }
            }
        })
    }


    companion object{
        /**
         * Builds an explicit intent with no extras, which the caller then starts.
         */
        fun createIntent(context : Context): Intent{
            return Intent(context, ForgotPasswordActivity::class.java)
        }
    }
}
