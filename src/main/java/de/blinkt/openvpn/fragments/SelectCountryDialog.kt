/*
 * Shows a bottom sheet that fills the screen and cannot be dragged. It lists server countries from
 * the shared MainViewModel, with a collapsible list of server types above them. The country list
 * is filled first from the servers the model has already loaded, then replaced whenever uiState
 * emits a Servers state. A CountryData state opens the city picker, and choosing a city there
 * closes this sheet as well. The sheet is sized in a show listener set up in onCreateDialog,
 * because its container view exists only once the dialog is shown.
 */
package de.blinkt.openvpn.fragments

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.blinkt.openvpn.R
import de.blinkt.openvpn.viewmodel.MainViewModel
import de.blinkt.openvpn.views.CountriesAdapter
import de.blinkt.openvpn.views.ServerTypeAdapter
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

class SelectCountryDialog : BottomSheetDialogFragment() {

    /**
     * Koin returns the activity-scoped instance, so this dialog, the adapters and the city picker
     * all work on the same model and uiState.
     */
    val viewModel: MainViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<MainViewModel>()
    }

    /**
     * Built on first use and handed the same model; its callback dismisses this sheet.
     */
    val countriesAdapter: CountriesAdapter by lazy {
        CountriesAdapter(viewModel) {
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_country, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rcvCountry).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = countriesAdapter
        }

        // Fills the list at once from data already loaded, so it isn't empty while waiting for a
        // Servers emission.
        countriesAdapter.setItems(viewModel.loadedServer)

        // The shared uiState replays its last value to a new observer; a CountryData left from an
        // earlier list is skipped, so only a country tapped in this list opens its cities.
        val earlierState = viewModel.uiState.value
        viewModel.uiState.observe(viewLifecycleOwner, object : Observer<MainViewModel.MainUiStat> {
            override fun onChanged(stat: MainViewModel.MainUiStat) {
                when (stat) {
                    is MainViewModel.MainUiStat.CountryData -> if (stat !== earlierState) {
                        // Shown on the parent fragment manager so it stands beside this sheet; its
                        // listener then dismisses this sheet after a city is chosen.
                        SelectCityDialog.getInstance(stat.country).apply {
                            listener = object : SelectCityDialog.CitySelectListener {
                                override fun onCitySelected() {
                                    this@SelectCountryDialog.dismiss()
                                }
                            }
                        }.show(parentFragmentManager, "")
                    }

                    is MainViewModel.MainUiStat.Servers -> {
                        // Each Servers emission collapses the server-type section (list and
                        // divider) and then swaps in the new country list.
                        requireView().findViewById<View>(R.id.dividerServerType).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.rcvServerType).visibility =
                            View.GONE

                        countriesAdapter.setItems(stat.countries)

                    }

                    else -> {
                        // ignore
                    }
                }
            }

        })

        requireView().findViewById<RecyclerView>(R.id.rcvServerType).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ServerTypeAdapter(viewModel.serversTypes, viewModel)
        }

        requireView().findViewById<FrameLayout>(R.id.back).setOnClickListener {
            dismiss()
        }

        // Flips the divider and the list from their own current state, so they stay in step only
        // while both start out equally visible.
        requireView().findViewById<FrameLayout>(R.id.vgHeaderServerType).setOnClickListener {
            requireView().findViewById<View>(R.id.dividerServerType).isVisible =
                !requireView().findViewById<View>(R.id.dividerServerType).isVisible
            requireView().findViewById<RecyclerView>(R.id.rcvServerType).isVisible =
                !requireView().findViewById<RecyclerView>(R.id.rcvServerType).isVisible
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Sizing waits for show, since only then can design_bottom_sheet be found in the dialog.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            setupFullHeight(bottomSheetDialog)
        }

        return dialog
    }

    private fun setupFullHeight(bottomSheetDialog: BottomSheetDialog) {
        val bottomSheet =
            bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
        // With dragging off, the height set to the window and the state EXPANDED, the sheet covers
        // the screen and can't be swiped down.
        val behavior = BottomSheetBehavior.from(bottomSheet!!)
        behavior.setDraggable(false)
        val layoutParams = bottomSheet.layoutParams

        // Without layout params, no height is set, and only the expanded state is applied.
        if (layoutParams != null) {
            layoutParams.height = windowHeight
        }
        bottomSheet.layoutParams = layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Full display height in pixels, read on each access; it throws if the context is null or not
     * an Activity.
     */
    private val windowHeight: Int
        get() {
            val displayMetrics = DisplayMetrics()
            (context as Activity?)!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.heightPixels
        }

    interface CountrySelectListener {
        fun onCountrySelected()
    }

    companion object {
        /**
         * Takes no arguments, because the dialog reads all its data from the shared model.
         */
        fun getInstance(): SelectCountryDialog {
            return SelectCountryDialog()
        }
    }
}
