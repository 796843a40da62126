/*
 * Hosts a ViewPager2 whose pages come from PagerAdapter, with swiping turned off, so the pager
 * stays on its first page unless code changes the current item. The adapter reports one item, so
 * the pager requests only position 0, which is MainFreyaFragment; any position outside the when
 * branches throws.
 */
package de.blinkt.openvpn.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import de.blinkt.openvpn.R

class FreyaContainerFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_freya_container, container, false)
    }

    /**
     * The view is already inflated here, so requireView() returns it. Passing this fragment to the
     * adapter ties the pages to this fragment's child fragment manager and lifecycle.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The pager adapter, which provides the pages to the view pager widget.
        requireView().findViewById<ViewPager2>(R.id.viewpager).adapter = PagerAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewpager).offscreenPageLimit = 3
        // Turning off user input stops swiping between pages.
        requireView().findViewById<ViewPager2>(R.id.viewpager).isUserInputEnabled = false
    }

    class PagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = 1

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> MainFreyaFragment.getInstance()
                1 -> FreyaProfileFragment.getInstance()
                else -> throw IllegalStateException("Unknown index")
            }
        }
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance() = FreyaContainerFragment()
    }
}
