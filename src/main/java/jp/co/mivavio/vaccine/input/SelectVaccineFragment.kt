/*
 * Lets the user pick vaccine groups from the enabled ones, with an optional fixed group shown
 * above the list. The fixed group is taken out of the list so it cannot be toggled, and it is
 * placed first in the result. Taps toggle rows in SelectVaccineListAdapter, and the done button
 * hands the selection to the listener.
 */
package jp.co.mivavio.vaccine.input

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.util.SettingManager

class SelectVaccineFragment : Fragment() {
    private var vaccineGroups = ArrayList<VaccineGroup>()
    lateinit var listView: ListView
    var group: VaccineGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_vaccine, container, false)
        // A fresh copy is made each time the view is built, and it is paired with a new adapter,
        // so earlier selections are not kept.
        vaccineGroups = ArrayList(SettingManager.shared.enableGroups(view.context))
        group?.let {
            view.findViewById<ImageView>(R.id.vaccine_icon_image_view)
                    .setImageResource(it.largeIconResource())
            view.findViewById<TextView>(R.id.vaccine_name_text_view).text = it.vaccineName()
            // The group is removed by equals. If no element matches, group shows both in the
            // header and in the list.
            vaccineGroups.remove(it)
        }
        listView = view.findViewById(R.id.list_view)
        val adapter = SelectVaccineListAdapter()
        // The adapter gets this same list instance, so click positions index the rows it draws.
        adapter.vaccineGroups = vaccineGroups
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val group = vaccineGroups[position]
            adapter.toggleSelectedVaccineGroup(group)
            adapter.notifyDataSetChanged()
        }
        val doneButton = view.findViewById<Button>(R.id.done_button)
        doneButton.setOnClickListener {
            vaccineSelected(adapter.selectedVaccineGroups)
        }
        return view
    }

    private fun vaccineSelected(selectedVaccineGroups: ArrayList<VaccineGroup>) {
        group?.let {
            // This inserts into the adapter's own selection list, so the result is the fixed group
            // followed by the tapped groups in selection order.
            selectedVaccineGroups.add(0, it)
        }
        listener?.vaccineSelected(selectedVaccineGroups)
    }

    interface OnSelectVaccineListener {
        fun vaccineSelected(vaccineGroups: List<VaccineGroup>)
    }

    var listener: OnSelectVaccineListener? = null
}
