/*
 * Shows a bottom sheet that reports how full external storage is. Once the activity is created, it
 * reads block counts through StatFs and turns them into byte totals. It then sets a progress bar
 * to the percent used and a label to the free and total sizes. bytesToHuman picks the largest
 * 1024-based unit not above the size and passes the quotient to floatForm for formatting.
 */
package com.garmetra.mobile.learning.features.offline

import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garmetra.mobile.learning.R

import java.text.DecimalFormat

class OfflineContentDialogFragment : BottomSheetDialogFragment() {
    private var params = ""
    private var id = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_fragment_dialog_offline_content, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val root = Environment.getExternalStorageDirectory()
        val stat = StatFs(root.absolutePath)
        // Block count times block size gives bytes, and using Long for this product avoids Int
        // overflow on large volumes.
        val total = stat.blockCountLong * stat.blockSizeLong
        val available = stat.availableBlocksLong * stat.blockSizeLong

        // Progress shows the percentage of disk space in use
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress =
            (100f - available.toFloat() / total.toFloat() * 100f).toInt()
        // Both values go through bytesToHuman, so 5368709120 bytes available shows as "5 Gb".
        requireView().findViewById<TextView>(R.id.progressLabel).text = "${bytesToHuman(available)} free of ${bytesToHuman(total)} total diskspace"
    }

    private fun floatForm(d: Double): String {
        // The #.## pattern keeps at most two decimals and drops trailing zeros, so 1.5 gives "1.5"
        // and 2.0 gives "2".
        return DecimalFormat("#.##").format(d)
    }

    private fun bytesToHuman(size: Long): String {
        val Kb: Long = 1024
        val Mb: Long = (Kb * 1024)
        val Gb: Long = (Mb * 1024)
        val Tb: Long = (Gb * 1024)
        val Pb: Long = (Tb * 1024)
        // Eb is 1024^6, or 2^60, which still fits in a Long.
        val Eb: Long = (Pb * 1024)

        if (size < Kb) return floatForm(size.toDouble()) + " byte"
        // Each branch divides by its unit as a Double, so 1536 bytes gives 1.5 and the result is
        // "1.5 Kb".
        if (size >= Kb && size < Mb) return floatForm(size.toDouble() / Kb) + " Kb"
        if (size >= Mb && size < Gb) return floatForm(size.toDouble() / Mb) + " Mb"
        if (size >= Gb && size < Tb) return floatForm(size.toDouble() / Gb) + " Gb"
        if (size >= Tb && size < Pb) return floatForm(size.toDouble() / Tb) + " Tb"
        if (size >= Pb && size < Eb) return floatForm(size.toDouble() / Pb) + " Pb"
        if (size >= Eb) return floatForm(size.toDouble() / Eb) + " Eb"
        return "???"
    }

    companion object {
        const val TAG = "OfflineContentDialogFragment"
        fun newInstance(): OfflineContentDialogFragment = OfflineContentDialogFragment()
    }
}
