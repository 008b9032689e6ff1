/*
 * Shows a title-less dialog with cancel and OK buttons, and reports an OK press to the host
 * context if that context implements the nested listener interface. The listener is set in
 * onAttach and cleared in onDetach. The OK handler reads it when clicked and skips the callback
 * when the host does not implement the interface. Both buttons dismiss the dialog.
 */
package jp.co.mivavio.vaccine.setup

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import jp.co.mivavio.vaccine.R

class GuestLoginDialogFragment : DialogFragment() {

    interface OnGuestLoginDialogListener {
        fun onGuestLoginPositive()
    }

    private var listener: OnGuestLoginDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.fragment_guest_login_dialog)

        // With a transparent window background and wrap-content size, only the inflated layout's
        // own bounds and background are drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val cancelButton = dialog.findViewById<Button>(R.id.cancel_button)
        val okButton = dialog.findViewById<Button>(R.id.ok_button)

        cancelButton.setOnClickListener { this@GuestLoginDialogFragment.dismiss() }
        okButton.setOnClickListener {
            val listener = this@GuestLoginDialogFragment.listener
            listener?.onGuestLoginPositive()
            this@GuestLoginDialogFragment.dismiss()
        }

        return dialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = when (context) {
            is OnGuestLoginDialogListener -> context
            else -> null
        }
    }

    override fun onDetach() {
        listener = null
        super.onDetach()
    }

    companion object {

        @JvmStatic
        fun newInstance() = GuestLoginDialogFragment()
    }
}
