/*
 * Profile screen built from the stored user data. After its view exists, it parses the JSON string
 * in Prefs.userInformation to show the name and login, and sets a fixed build label. Tapping the
 * rate text opens the storage bottom sheet, and tapping logout only shows a toast.
 */
package com.garmetra.mobile.learning.features.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.garmetra.mobile.learning.Prefs
import com.garmetra.mobile.learning.R

import org.json.JSONObject

class ProfileFragment : Fragment() {
    private var destination: Int = 0
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each tap creates a new dialog and shows it in the activity's fragment manager under
        // OfflineContentDialogFragment.TAG.
        requireView().findViewById<TextView>(R.id.rate).setOnClickListener {
            val offlineContentDialogFragment = OfflineContentDialogFragment.newInstance()
            offlineContentDialogFragment.show(requireActivity().supportFragmentManager, OfflineContentDialogFragment.TAG)
        }

        requireView().findViewById<TextView>(R.id.buildInfo).text = "v2.0.2.8"
        // JSONObject throws on text that is not valid JSON, and get throws if the name or login
        // key is missing, so both keys must be present.
        val userInformation = JSONObject(Prefs.userInformation)
        requireView().findViewById<TextView>(R.id.name).text = userInformation.get("name").toString()
        requireView().findViewById<TextView>(R.id.info).text = "Id: ${userInformation.get("login")}\nStatus: active"
        requireView().findViewById<TextView>(R.id.logout).setOnClickListener{
                    // Only a long toast is shown here, and nothing clears the stored user.
                    Toast.makeText(activity, "Please obtain internet connection in order to be able to log out.", Toast.LENGTH_LONG).show()
        }
    }
}
