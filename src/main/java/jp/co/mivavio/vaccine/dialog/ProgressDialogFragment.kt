package jp.co.mivavio.vaccine.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import jp.co.mivavio.vaccine.R

private const val ARG_MESSAGE = "message"

/**
 * Use the [ProgressDialogFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProgressDialogFragment : DialogFragment() {
    private var message: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            message = it.getString(ARG_MESSAGE)
        }
        // A null or empty message falls back to the default loading text so the dialog never shows
        // a blank label.
        if (message == null || message!!.isEmpty()) {
            message = "読み込み中"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_progress_dialog, container, false)
        view.findViewById<TextView>(R.id.message_text_view).text = message
        return view
    }

    // DialogFragment を設定
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog sets its own content from the same layout that onCreateView inflates, with no
        // title bar, sized to wrap its content.
        val dialog = Dialog(activity!!).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.fragment_progress_dialog)

            window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Set on the fragment, not the Dialog, so back presses and outside taps cannot close it;
        // the caller must dismiss it.
        setCancelable(false)
        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ProgressDialogFragment.
         */
        @JvmStatic
        fun newInstance(message: String) =
            ProgressDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_MESSAGE, message)
                }
            }
    }
}
