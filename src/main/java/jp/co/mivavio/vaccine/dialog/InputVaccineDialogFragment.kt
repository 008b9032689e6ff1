/*
 * Shows a dialog that lists a fixed set of vaccine groups, lets the user toggle which ones are
 * selected, and passes the selection to a listener when OK is pressed. onCreate reads the event
 * id, year and month from the arguments, looks up the matching BabyEvent in Realm, and builds the
 * group list. onCreateView then seeds the adapter's selection from that event's recorded
 * vaccinations. Row taps add or remove groups in the adapter's selectedVaccine list, and getView
 * reads that list to show or hide each row's check mark.
 */
package jp.co.mivavio.vaccine.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.BabyEvent
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.realm.VaccineType

/**
 * newInstance writes these Bundle keys and onCreate reads them back, so both must use the same
 * keys.
 */
private const val ARG_EVENT_ID = "event_id"
private const val ARG_YEAR = "year"
private const val ARG_MONTH = "month"

/**
 * Use the [InputVaccineDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InputVaccineDialogFragment : DialogFragment() {
    private var mListener: OnFragmentInteractionListener? = null
    private var eventId: String? = null
    private var event: BabyEvent? = null
    /**
     * These defaults hold only when there is no arguments bundle; a bundle without these keys
     * makes getInt return 0.
     */
    private var year: Int = 2020
    private var month: Int = 1

    lateinit var listView: ListView
    lateinit var okButton: Button
    lateinit var vaccineAdapter: VaccineAdapter
    /**
     * onCreate replaces this list, and adapter and click positions index into it.
     */
    private var vaccineGroups: ArrayList<VaccineGroup> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            eventId = it.getString(ARG_EVENT_ID)
            year = it.getInt(ARG_YEAR)
            month = it.getInt(ARG_MONTH)
        }
        // event stays null when the id is null, Realm is unavailable or no event matches, and then
        // the dialog opens with nothing selected.
        eventId?.also {
            event = RealmManager.shared.realm?.let { realm ->
                realm.where(BabyEvent::class.java)?.let { query ->
                    query.equalTo("eventId", it)?.findFirst()
                }
            }
        }
        // This must run after year and month are read, because the influenza entry is built from
        // them.
        readyVaccineGroup()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_input_vaccine_dialog, container, false)
        listView = view.findViewById(R.id.list_view)
        okButton = view.findViewById(R.id.ok_button)

        // 登録済みの接種を選択済みリストとして作成
        val meta = event?.vaccine()
        // Selection is tested with contains, so a recorded group shows as checked only if it
        // equals one of the groups built in readyVaccineGroup.
        val selectedGroups = if (meta != null) {
            ArrayList(meta.vaccinations.map { vaccination ->  vaccination.group })
        } else {
            ArrayList()
        }
        vaccineAdapter = VaccineAdapter(selectedGroups, vaccineGroups)
        listView.adapter = vaccineAdapter
        // A tap removes the group if it is already selected and adds it otherwise;
        // notifyDataSetChanged then redraws the rows so the check marks match.
        listView.setOnItemClickListener { parent, view, position, id ->
            val selected = vaccineGroups[position]
            if (vaccineAdapter.selectedVaccine.contains(selected)) {
                vaccineAdapter.selectedVaccine.remove(selected)
            } else {
                vaccineAdapter.selectedVaccine.add(selected)
            }
            vaccineAdapter.notifyDataSetChanged()
        }

        // The listener receives the same list object the adapter holds, and then the dialog
        // closes.
        okButton.setOnClickListener {
            mListener?.onFragmentInteraction(vaccineAdapter.selectedVaccine)
            dismiss()
        }
        return view
    }

    // ListView に Item を選択状態付きで表示
    class VaccineAdapter(
        val selectedVaccine: ArrayList<VaccineGroup>,
        private val vaccineGroups: ArrayList<VaccineGroup>
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return vaccineGroups.size
        }

        override fun getItem(position: Int): Any {
            return vaccineGroups[position]
        }

        /**
         * Reuses convertView and reads its ViewHolder from the tag when one is given; otherwise it
         * inflates a cell and stores a new holder in the tag for later reuse.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder
            if (convertView == null) {
                val inflater = LayoutInflater.from(parent?.context)
                view = inflater.inflate(R.layout.cell_select_vaccine, parent, false)
                holder = ViewHolder()
                holder.checkImageView = view.findViewById(R.id.check_image_view) as ImageView
                holder.iconImageView = view.findViewById(R.id.icon_image_view) as ImageView
                holder.titleTextView = view.findViewById(R.id.title_text_view) as TextView
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            val vaccine = vaccineGroups[position]
            val selected = selectedVaccine.contains(vaccine)
            // Rows are bound only when parent is non-null, because attach needs a Context to load
            // the icon drawable.
            if (parent != null) {
                holder.attach(parent.context, vaccine, selected)
            }

            return view
        }

        /**
         * Ids are just positions, so they do not stay stable if the list is rebuilt.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        class ViewHolder {
            var checkImageView: ImageView? = null
            var iconImageView: ImageView? = null
            var titleTextView: TextView? = null

            fun attach(
                context: Context,
                vaccineGroup: VaccineGroup,
                selected: Boolean
            ) {
                // INVISIBLE keeps the check image's layout space, unlike GONE, so toggling does
                // not resize the row.
                if (selected) {
                    checkImageView?.visibility = View.VISIBLE
                } else {
                    checkImageView?.visibility = View.INVISIBLE
                }
                titleTextView?.text = vaccineGroup.vaccineName()
                iconImageView?.setImageDrawable(
                    ContextCompat.getDrawable(context, vaccineGroup.largeIconResource())
                )
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host implements the interface, it becomes the listener automatically; otherwise
        // setListener must be called.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        }
    }

    // リスナーを設定
    fun setListener(listener: OnFragmentInteractionListener) {
        mListener = listener
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * The fixed order sets each row's position. Only influenza gets a computed second argument,
     * from influenzaYear(year, month); every other group passes 0.
     */
    private fun readyVaccineGroup() {
        val list = ArrayList<VaccineGroup>()
        list.add(VaccineGroup(VaccineType.HEPATITIS_B, 0))
        list.add(VaccineGroup(VaccineType.ROTA_VIRUS_1, 0))
        list.add(VaccineGroup(VaccineType.ROTA_VIRUS_5, 0))
        list.add(VaccineGroup(VaccineType.HIB, 0))
        list.add(VaccineGroup(VaccineType.PNEUMOCOCCI,0))
        list.add(VaccineGroup(VaccineType.DPT_IPV,0))
        list.add(VaccineGroup(VaccineType.DPT,0))
        list.add(VaccineGroup(VaccineType.IPV,0))
        list.add(VaccineGroup(VaccineType.DT,0))
        list.add(VaccineGroup(VaccineType.BCG, 0))
        list.add(VaccineGroup(VaccineType.MR, 0))
        list.add(VaccineGroup(VaccineType.CHICKEN_POX,0))
        list.add(VaccineGroup(VaccineType.MUMPS,0))
        list.add(VaccineGroup(VaccineType.ENCEPHALITIS,0))
        list.add(VaccineGroup(VaccineType.INFLUENZA,VaccineGroup.influenzaYear(year, month)))
        list.add(VaccineGroup(VaccineType.HEPATITIS_A, 0))
        list.add(VaccineGroup(VaccineType.HPV,0))
        list.add(VaccineGroup(VaccineType.MENINGITIS,0))
        vaccineGroups = list
    }

    // アクティビティとのコネクタ
    interface OnFragmentInteractionListener {
        /**
         * Called once for each OK press, just before the dialog dismisses.
         */
        fun onFragmentInteraction(selectedVaccine: List<VaccineGroup>)
    }

    companion object {

        /**
         * Passing no eventId gives a dialog that starts with no preselected vaccinations.
         */
        @JvmStatic
        fun newInstance(eventId: String? = null, year: Int, month: Int) =
            InputVaccineDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_EVENT_ID, eventId)
                    putInt(ARG_YEAR, year)
                    putInt(ARG_MONTH, month)
                }
            }
    }
}
