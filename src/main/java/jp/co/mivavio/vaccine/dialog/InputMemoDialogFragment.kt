/*
 * Lets the user edit a memo text in a dialog. newInstance packs the event type and the starting
 * memo into the arguments, onCreate reads the memo back, and onCreateView fills the edit field and
 * wires the buttons. OK hands the field's current text to the listener given through setListener
 * and closes the dialog; Cancel only closes it. The listener is cleared in onDetach, so a dialog
 * that is restored or re-attached has no listener until setListener is called again.
 */
package jp.co.mivavio.vaccine.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.fragment.app.DialogFragment

import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.BabyEventType

private const val ARG_TYPE = "type"
private const val ARG_MEMO = "memo"

/**
 * Use the [InputMemoDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class InputMemoDialogFragment : DialogFragment() {
    private var listener: ((String) -> Unit)? = null
    private var memo: String = ""

    lateinit var memoEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing memo argument leaves the empty string, so the field starts empty.
            memo = it.getString(ARG_MEMO) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_input_memo_dialog, container, false)
        memoEditText = view.findViewById<EditText>(R.id.memo_edit_text)!!
        memoEditText.setText(memo)
        // Puts the cursor after the existing text, e.g. at position 5 for a five-character memo.
        memoEditText.setSelection(memo.length)

        view.findViewById<Button>(R.id.ok_button)?.setOnClickListener {
            // With no listener set, the typed text is dropped, but the dialog still closes.
            listener?.invoke(memoEditText.text.toString())
            dismiss()
        }
        view.findViewById<Button>(R.id.cancel_button)?.setOnClickListener {
            dismiss()
        }
        return view
    }

    // リスナーを設定
    fun setListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {

        @JvmStatic
        fun newInstance(type: BabyEventType, memo: String?) =
            InputMemoDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TYPE, type.rawValue())
                    putString(ARG_MEMO, memo ?: "")
                }
            }
    }
}
