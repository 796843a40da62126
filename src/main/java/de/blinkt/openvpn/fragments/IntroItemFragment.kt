/*
 * Renders one introduction page. It reads a page index from the arguments set by newInstance, maps
 * it to a title, description and image, and fills the three views. Create it through newInstance:
 * without arguments, requireArguments throws in onViewCreated. Indices 0 and 1 select fixed pages,
 * and every other value shows the third page.
 */
package de.blinkt.openvpn.fragments

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import de.blinkt.openvpn.R
import kotlinx.android.parcel.Parcelize

class IntroItemFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Given the pager's positions, this holds 0, 1 or 2. For example, position 2 takes the
        // else branch below, and so would an out-of-range value such as 7.
        val key = requireArguments().getInt(EXTRA_KEY)
        val params = when (key) {
            0 -> Params(
                title = "Privacy First",
                desc = "AcmeTunnel ensures that all traffic is private and users will never have  their data tracked, stored, or sold.",
                img = R.drawable.ic_intro_1
            )
            1 -> Params(
                title = "Secure Internet",
                desc = "AcmeTunnel protects your information from cybercrime & snooping, especially on public Wi-Fi.",
                img = R.drawable.ic_intro_2
            )
            else -> Params(
                title = "Unblock Internet",
                desc = "AcmeTunnel allows you to unblock streaming services, news sites, apps, websites. Free voice or video calls via VoIP services (WhatsApp, Telegram) or access to Facebook, Youtube  are a few examples of bypassing geo-block where these services are blocked.",
                img = R.drawable.ic_intro_3
            )
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv).setImageResource(params.img)
        requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = params.title
        requireView().findViewById<AppCompatTextView>(R.id.tvDesc).text = params.desc
    }

    /**
     * Bundles the three values for one page. img holds a drawable resource id for
     * setImageResource.
     */
    @Parcelize
    data class Params(val title: String, val desc: String, val img: Int) : Parcelable

    companion object {
        /**
         * newInstance and onViewCreated must use this same key, or the index is never read back.
         */
        private const val EXTRA_KEY = "EXTRA_KEY"

        /**
         * Fragment arguments are kept when the fragment is recreated, so a restored page shows the
         * same content.
         */
        fun newInstance(position: Int) = IntroItemFragment().apply {
            arguments = bundleOf(EXTRA_KEY to position)
        }
    }
}
