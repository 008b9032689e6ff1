package jp.co.mivavio.vaccine.input

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.mivavio.vaccine.R

/**
 * Bundle key for the title, kept in arguments so it survives fragment recreation.
 */
private const val ARG_TITLE = "title"

/**
 * A simple [Fragment] subclass.
 * Use the [SelectStateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SelectStateFragment : Fragment() {
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment is built with the constructor instead of
        // newInstance, leaving the title null.
        arguments?.let {
            title = it.getString(ARG_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_state, container, false)
        val titleTextView = view.findViewById<TextView>(R.id.title_text_view)
        // A null title leaves the text view empty.
        titleTextView.text = title
        val scheduleBookButton = view.findViewById<Button>(R.id.schedule_book_button)
        // Each button only reports the choice; what happens next is up to the listener, and taps
        // do nothing while it is null.
        scheduleBookButton.setOnClickListener {
            listener?.onSelectBook()
        }
        val scheduleDoneButton = view.findViewById<Button>(R.id.schedule_done_button)
        scheduleDoneButton.setOnClickListener {
            listener?.onSelectDone()
        }
        return view
    }

    interface OnSelectStateListener {
        fun onSelectBook()
        fun onSelectDone()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param title Title shown at the top of the fragment.
         * @return A new instance of fragment SelectStateFragment.
         */
        @JvmStatic
        fun newInstance(title: String) =
            SelectStateFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                }
            }
    }

    /**
     * Not saved with the fragment, so it has to be set again after recreation.
     */
    var listener: OnSelectStateListener? = null
}
