/*
 * Shows a bottom-sheet dialog whose texts come from a single "|"-delimited string passed to
 * newInstance. The factory stores that string and an id in the fragment arguments. onCreateView
 * inflates the sheet layout. onActivityCreated runs after the view exists, reads the arguments
 * back and fills the labels. Both buttons only show a short toast when tapped.
 */
package com.garmetra.mobile.learning.features.main.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garmetra.mobile.learning.R

class CustomBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private var params : String = ""
    private var itemId : String = ""

    companion object {
        const val TAG = "CustomBottomSheetDialogFragment"
        /**
         * The values travel in a Bundle rather than in constructor parameters because the
         * framework re-creates fragments through the no-argument constructor, which keeps the
         * arguments.
         */
        public fun newInstance(string: String, id: String): CustomBottomSheetDialogFragment {

            val fragment = CustomBottomSheetDialogFragment()
            val args = Bundle(2)
            args.putString("str", string)
            args.putString("id", id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_fragment_dialog, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.getString("str")?.let { params = it }
        arguments?.getString("id")?.let { itemId = it }


        val progress = requireView().findViewById<ProgressBar>(R.id.progressBar1)
        progress.visibility = View.INVISIBLE

        val secondButton = requireView().findViewById<AppCompatTextView>(R.id.secondButton)
        // params needs at least three "|"-separated parts, or indexing throws. The first part
        // loses its first character and the third loses its last, so "[Title|Body|OK]" gives tv2
        // "Title", tv4 "Body" and the button "OK".
        secondButton.text = params.split("|")[2].dropLast(1)

        val tv2 = requireView().findViewById<TextView>(R.id.tv2)
        tv2.text = params.split("|")[0].drop(1)

        val tv4 = requireView().findViewById<TextView>(R.id.tv4)
        tv4.text = params.split("|")[1]

        requireView().findViewById<AppCompatTextView>(R.id.firstButton) .setOnClickListener{
            Toast.makeText(context, "First Button Clicked", Toast.LENGTH_SHORT).show()
        }
        requireView().findViewById<AppCompatTextView>(R.id.secondButton) .setOnClickListener{
            Toast.makeText(context, "Second Button Clicked", Toast.LENGTH_SHORT).show()
        }
    }
}
