/*
 * Backs the vaccine choice list. Each row shows a group's small icon and name, plus a check mark
 * when the group is in selectedVaccineGroups. Callers set vaccineGroups, call
 * toggleSelectedVaccineGroup on taps, then call notifyDataSetChanged to redraw. Rows are recycled
 * through a ViewHolder stored in each view's tag.
 */
package jp.co.mivavio.vaccine.input

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineGroup

class SelectVaccineListAdapter : BaseAdapter() {
    var vaccineGroups: List<VaccineGroup>? = null
    /**
     * Groups are kept in the order they were selected, and membership is a linear equals scan.
     */
    var selectedVaccineGroups: ArrayList<VaccineGroup> = ArrayList()
    override fun getCount(): Int {
        // A null list shows as an empty list.
        return vaccineGroups?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return vaccineGroups?.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they do not follow items when the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder?
        if (convertView == null) {
            view = LayoutInflater.from(parent!!.context).inflate(R.layout.select_vaccine_list_cell, parent, false)
            holder = createViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // A recycled view without a ViewHolder tag is returned as it is, because holder is
            // then null.
            holder = view.tag as? ViewHolder
        }
        val group = vaccineGroups!![position]
        val selected = vaccineIsSelected(group)
        holder?.layout(group, selected)
        return view
    }

    class ViewHolder {
        var checkImageView: ImageView? = null
        var iconImageView: ImageView? = null
        var vaccineTextView: TextView? = null
        fun layout(group: VaccineGroup, selected: Boolean) {
            if (selected) {
                checkImageView?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the check mark's space, so the row content does
                // not shift.
                checkImageView?.visibility = View.INVISIBLE
            }
            iconImageView?.setImageResource(group.smallIconResource2())
            vaccineTextView?.text = group.vaccineName()
        }

    }

    fun toggleSelectedVaccineGroup(group: VaccineGroup) {
        // A selected group is removed, and an unselected one is appended. For example, selecting
        // A, then B, deselecting A and selecting A again gives [B, A].
        if (selectedVaccineGroups.contains(group)) {
            selectedVaccineGroups.remove(group)
        } else {
            selectedVaccineGroups.add(group)
        }
    }

    private fun createViewHolder(view: View): ViewHolder {
        val holder = ViewHolder()
        holder.checkImageView = view.findViewById(R.id.check_image_view)
        holder.iconImageView = view.findViewById(R.id.icon_image_view)
        holder.vaccineTextView = view.findViewById(R.id.vaccine_name_text_view)
        return holder
    }

    private fun vaccineIsSelected(group: VaccineGroup): Boolean {
        return selectedVaccineGroups.contains(group)
    }

}
