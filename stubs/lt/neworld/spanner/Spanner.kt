// Stand-in for the Spanner text library (not served): a styled text built piece by piece, each piece with its spans.
package lt.neworld.spanner

import android.text.SpannableStringBuilder
import android.text.Spanned

class Spanner : SpannableStringBuilder() {
    fun append(text: CharSequence, vararg spans: Any): Spanner {
        val start = length
        append(text)
        spans.forEach { setSpan(it, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        return this
    }
}
