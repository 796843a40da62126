/*
 * Shows a three-page swipeable introduction with tab indicators and three text buttons whose taps
 * are handed to the host. onAttach keeps the host only if it implements OnIntroActionsListener.
 * The click handlers set up in onViewCreated call it through a nullable reference, so with any
 * other host the taps do nothing. Pages come from IntroPagerAdapter, which builds one
 * IntroItemFragment per position.
 */
package de.blinkt.openvpn.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayoutMediator
import de.blinkt.openvpn.R

class IntroFragment : Fragment() {
    private var listener: OnIntroActionsListener? = null

    interface OnIntroActionsListener {
        fun onIntroLogin()
        fun onIntroRegister()
        fun onIntroSkipped()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement the interface is ignored without error, so listener
        // stays null.
        if (context is OnIntroActionsListener) listener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = IntroPagerAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewpager).adapter = adapter
        // The empty configuration callback leaves each tab unlabeled, so the tabs act only as page
        // indicators. The adapter must already be set, as it is on the line above, because
        // TabLayoutMediator.attach fails on a ViewPager2 without an adapter.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById(R.id.viewpager)
        ) { _, _ -> }.attach()
        requireView().findViewById<AppCompatTextView>(R.id.tvLogin).setOnClickListener {
            listener?.onIntroLogin()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvRegister).setOnClickListener {
            listener?.onIntroRegister()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvSkip).setOnClickListener {
            listener?.onIntroSkipped()
        }
    }

    /**
     * Passing the fragment ties the page fragments to this fragment's child fragment manager and
     * lifecycle.
     */
    inner class IntroPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun createFragment(position: Int): Fragment {
            return IntroItemFragment.newInstance(position)
        }

        /**
         * Pages are positions 0, 1 and 2. In IntroItemFragment, position 2 falls to its else
         * branch.
         */
        override fun getItemCount(): Int = 3
    }
}
