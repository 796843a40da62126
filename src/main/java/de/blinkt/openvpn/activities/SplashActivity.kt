/*
 * Starting screen that either hands an update link to another app or waits on MainViewModel's
 * uiState. handleIntent runs before the layout is set, and when the launching intent carries an
 * "updateUrl" extra it opens that URI with ACTION_VIEW and finishes. Otherwise the observer shows
 * the spinner while data loads. It opens MainActivity once loading completes, and on error it
 * replaces the spinner with a retry label that calls viewModel.retry().
 */
package de.blinkt.openvpn.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import com.github.ybq.android.spinkit.SpinKitView

import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.MainViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SplashActivity : AppCompatActivity() {
    /**
     * Koin supplies this view model, scoped to this activity's lifecycle.
     */
    private val viewModel by viewModel<MainViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContentView(R.layout.activity_splash)
        setupViewModelEvents()
        findViewById<AppCompatTextView>(R.id.tvRetry).setOnClickListener {
            viewModel.retry()
        }
    }

    private fun setupViewModelEvents() {
        viewModel.uiState.observe(this, object : androidx.lifecycle.Observer<MainViewModel.MainUiStat>{
            override fun onChanged(it: MainViewModel.MainUiStat?) {
                // Any other state, including null, leaves the views as they are.
                when(it){
                    is MainViewModel.MainUiStat.Loading -> {
                        findViewById<SpinKitView>(R.id.loading).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.tvRetry).visibility = View.GONE
                    }
                    is MainViewModel.MainUiStat.LoadDataCompleted -> {
                        startActivity(Intent(this@SplashActivity,MainActivity::class.java))
                        // Finishing removes this screen from the back stack, so pressing Back in
                        // MainActivity does not return here.
                        finish()
                    }
                    is MainViewModel.MainUiStat.Error -> {
                        findViewById<SpinKitView>(R.id.loading).visibility = View.GONE
                        findViewById<AppCompatTextView>(R.id.tvRetry).visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }

        })
    }

    private fun handleIntent(intent: Intent) {
        val updateUrl = intent.getStringExtra("updateUrl")
        if (updateUrl != null){
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(updateUrl)
                // The link is opened in a new task, apart from this app's own activity stack.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            finish()
        }
    }

}
