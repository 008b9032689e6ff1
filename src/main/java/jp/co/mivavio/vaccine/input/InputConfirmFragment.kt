/*
 * Shows a read-only summary of a vaccination entry and reports confirmation. The caller sets the
 * public fields and listener before the view is built. onCreateView reads them once to choose the
 * heading wording, show the baby's icon and nickname, format the date and time, and list the
 * vaccine names one per line.
 */
package jp.co.mivavio.vaccine.input

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.BabyColor
import jp.co.mivavio.vaccine.realm.VaccineGroup

/**
 * A simple [Fragment] subclass that shows the entered vaccination details for confirmation.
 */
class InputConfirmFragment : Fragment() {
    /**
     * These are plain properties, not fragment arguments, so they must be assigned before
     * onCreateView; later changes do not redraw the view.
     */
    var selectedVaccineGroups: List<VaccineGroup> = mutableListOf()
    var isBook = false
    var baby: Baby? = null
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_input_confirm, container, false)
        val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        val dateTitleTextView = view.findViewById<TextView>(R.id.date_title_text_view)
        val timeTitleTextView = view.findViewById<TextView>(R.id.time_title_text_view)
        // isBook chooses between two sets of wording for the title, date heading and time heading.
        if (isBook) {
            titleTextView.text = "接種予定内容確認"
            dateTitleTextView.text = "接種予定日"
            timeTitleTextView.text = "接種予定時刻"
        } else {
            titleTextView.text = "接種内容確認"
            dateTitleTextView.text = "接種日"
            timeTitleTextView.text = "接種時刻"
        }
        // If there is no baby, or getBabyColor yields null, the icon stays as the layout defines
        // it.
        baby?.getBabyColor(context)?.let {
            val babyImageView = view.findViewById<ImageView>(R.id.baby_icon_image_view)
            babyImageView.setImageResource(BabyColor.babyIconResource(it))
        }
        val nicknameTextView = view.findViewById<TextView>(R.id.nickname_text_view)
        nicknameTextView.text = baby?.nickname ?: ""
        val dateTextView = view.findViewById<TextView>(R.id.date_text_view)
        // Values are printed as given, with no padding or range check.
        dateTextView.text = String.format("%d年%d月%d日", year, month, day)
        val timeTextView = view.findViewById<TextView>(R.id.time_text_view)
        // Only minutes are zero-padded, so hour 9 and minute 5 show as 9 and 05.
        timeTextView.text = String.format("%d時%02d分", hour, minute)
        val vaccineNameList = mutableListOf<String>()
        selectedVaccineGroups.forEach {
            vaccineNameList.add(it.vaccineName())
        }
        // An empty selection leaves the vaccine text blank.
        val vaccineNameString = vaccineNameList.joinToString("\n")
        val vaccineTextView = view.findViewById<TextView>(R.id.vaccine_text_view)
        vaccineTextView.text = vaccineNameString
        val doneButton = view.findViewById<Button>(R.id.done_button)
        doneButton.setOnClickListener {
            // If no listener is set, the tap does nothing.
            listener?.inputConfirmed()
        }
        return view
    }

    interface OnConfirmInputListener {
        fun inputConfirmed()
    }

    var listener: OnConfirmInputListener? = null
}
