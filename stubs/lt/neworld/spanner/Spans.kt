// Stand-in for the Spanner text library's spans (not served): a foreground colour, and a link that runs a block.
package lt.neworld.spanner

import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

object Spans {
    fun foreground(color: Int): Any = ForegroundColorSpan(color)

    fun click(action: () -> Unit): Any = object : ClickableSpan() {
        override fun onClick(widget: View) = action()
    }
}
