// Plain stand-in for the SpinKit loading animation (not served): a spinning progress view.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class SpinKitView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
