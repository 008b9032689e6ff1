/*
 * Shows a full-screen, transparent-backed dialog with a single-choice list of the nicknames of
 * babies that are not marked deleted, ordered by createdAt. The baby that RealmManager currently
 * reports is pre-checked. Tapping a different baby passes its babyId to the host, then closes the
 * dialog. The host context must implement OnFragmentInteractionListener, which onAttach enforces
 * by throwing otherwise.
 */
package jp.co.mivavio.vaccine.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import io.realm.RealmResults
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.RealmManager

class BabySelectionDialogFragment : DialogFragment() {
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Filled in onCreateDialog. Names are added to the adapter in this order, so a list position
     * is also an index into babies.
     */
    lateinit var babies: RealmResults<Baby>
    /**
     * Stays -1 when no listed baby matches the current baby's id; in that case no row is
     * pre-checked.
     */
    var selectedIndex = -1

    lateinit var selectBabyListView: ListView
    lateinit var selectBabyAdapter: ArrayAdapter<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The !! throws if RealmManager returns no Realm.
        babies = RealmManager.shared.getRealm()!!.where(Baby::class.java)
            .equalTo("deleted", false).findAll().sort("createdAt")

        val dialog = Dialog(activity!!).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.fragment_baby_selection_dialog)
            this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.window!!.setLayout(ViewGroup.LayoutParams. MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        selectBabyListView = dialog.findViewById(R.id.list_view)
        selectBabyListView.choiceMode = ListView.CHOICE_MODE_SINGLE

        val selectedBabyId: String = RealmManager.shared.getBaby(activity!!.applicationContext)?.babyId ?: ""

        val babyNameList = ArrayList<String>()
        for (index in babies.indices) {
            val baby = babies[index]!!
            babyNameList.add(baby.nickname)
            if (baby.babyId == selectedBabyId) {
                selectedIndex = index
            }
        }

        selectBabyAdapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_checked, babyNameList)
        selectBabyListView.adapter = selectBabyAdapter
        if (selectedIndex >= 0) {
            selectBabyListView.setItemChecked(selectedIndex, true)
        }
        // Tapping the row that is already checked only dismisses, with no callback. If the result
        // at that position is null, the handler returns without dismissing.
        selectBabyListView.setOnItemClickListener { parent, view, position, id ->
            if (position != selectedIndex) {
                val baby = babies[position] ?: return@setOnItemClickListener
                listener?.onFragmentInteraction(baby.babyId)
            }
            dismiss()
        }

        return dialog
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(babyId: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws at attach time, so a host without the listener fails immediately rather than when
        // a row is tapped.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a click arriving after detach reaches no stale host.
        listener = null
    }

}
