/*
 * Shows a bottom sheet that lists the cities of one country, passed in through the fragment
 * arguments. The dialog must be built with getInstance, because onViewCreated reads that country
 * back and hands it, with the shared view model, to CitiesAdapter. Tapping a city notifies the
 * listener and then closes the sheet.
 */
package de.blinkt.openvpn.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.Country
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.views.CitiesAdapter

import kotlin.LazyThreadSafetyMode

import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

/**
 * This dialog show the cities of a selected country.
 *
 */
class SelectCityDialog : BottomSheetDialogFragment() {

    /**
     * No locking is used, so the first access must come from a single thread; here that is
     * onViewCreated.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<MainViewModel>()
    }
    /**
     * Set by the caller after creation; while it is null, picking a city only closes the sheet.
     */
    var listener: CitySelectListener? = null

    companion object {
        private var EXTRA_KEY = "EXTRA_KEY"

        fun getInstance(country: Country): SelectCityDialog {
            val fragment = SelectCityDialog()
            val bundle = Bundle()
            // onViewCreated reads this back with !!, so a dialog created without this Country
            // crashes there.
            bundle.putParcelable(EXTRA_KEY, country)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_city, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<RecyclerView>(R.id.rcvCity).layoutManager = LinearLayoutManager(requireContext())
        this.view!!.findViewById<RecyclerView>(R.id.rcvCity).adapter = CitiesAdapter(
            viewModel,
            requireArguments().getParcelable<Country>(EXTRA_KEY)!!
        ) {
            // The listener runs before dismiss, while the fragment is still attached.
            listener?.onCitySelected()
            dismiss()
        }
    }

    /**
     * After successfully select city
     */
    interface CitySelectListener {
        fun onCitySelected()
    }
}
