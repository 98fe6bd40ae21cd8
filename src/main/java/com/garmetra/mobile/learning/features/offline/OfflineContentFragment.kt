/*
 * Plain fragment that inflates the downloaded-content layout and does no further setup, since
 * onActivityCreated only defers to the superclass.
 */
package com.garmetra.mobile.learning.features.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.garmetra.mobile.learning.R

class OfflineContentFragment : Fragment() {
    private var params = ""
    private var id = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_fragment_downloaded, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    companion object {
        const val TAG = "OfflineContentDialogFragment"
        /**
         * The factory takes no arguments, so nothing is passed in through a Bundle.
         */
        fun newInstance(): OfflineContentFragment = OfflineContentFragment()
    }
}
