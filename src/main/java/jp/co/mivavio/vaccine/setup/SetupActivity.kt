/*
 * Entry screen for first-time setup: it offers linking with another installed app, opening that
 * app's store page, a guest path and a contact email. The link path starts the other app's
 * activity for a result under LINK_REQUEST_CODE and passes the returned extras to VaccineSync. A
 * successful sync opens MainActivity. The guest path shows GuestLoginDialogFragment. Its OK
 * callback starts SetupBabyActivity under REGISTER_REQUEST_CODE, and a RESULT_OK from there also
 * leads to MainActivity. Both flows end in onActivityResult.
 */
package jp.co.mivavio.vaccine.setup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import jp.co.mivavio.vaccine.MainActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.dialog.ProgressDialogFragment
import jp.co.mivavio.vaccine.realm.VaccineSync

class SetupActivity : AppCompatActivity(), GuestLoginDialogFragment.OnGuestLoginDialogListener {

    /**
     * Held so the sync callbacks can dismiss the progress dialog shown in linkToPiyoLog.
     */
    private var progressDialog: ProgressDialogFragment? = null

    /**
     * These request codes tell the two result flows apart in onActivityResult.
     */
    val REGISTER_REQUEST_CODE = 323
    val LINK_REQUEST_CODE = 1863

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        val loginButton = findViewById<Button>(R.id.login_with_piyolog_button)
        loginButton.setOnClickListener { startLoginWithPiyoLog() }

        val openButton = findViewById<Button>(R.id.open_piyolog_button)
        openButton.setOnClickListener { openPiyoLogAppPage() }

        val guestLoginButton = findViewById<Button>(R.id.guest_login_button)
        guestLoginButton.setOnClickListener {
            val guestLoginDialogFragment = GuestLoginDialogFragment.newInstance()
            guestLoginDialogFragment.show(supportFragmentManager, "guest_login")
        }

        val contactButton = findViewById<Button>(R.id.contact_button)
        contactButton.setOnClickListener { openContact() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored for both flows, which leaves the user on this
        // screen.
        if (resultCode != RESULT_OK) {
            return
        }

        if (requestCode == REGISTER_REQUEST_CODE) {
            goToMain()
            return
        }

        if (requestCode == LINK_REQUEST_CODE) {
            if (data == null) {
                return
            }
            linkToPiyoLog(data)
            return
        }
    }

    private fun goToMain() {
        val intent = Intent(this@SetupActivity, MainActivity::class.java)
        startActivity(intent)
        // finish removes setup from the back stack, so Back from MainActivity does not return
        // here.
        finish()
    }

    private fun linkToPiyoLog(data: Intent) {
        // All three extras are required. If any is missing, the method returns before it shows a
        // progress dialog or starts a sync.
        val userId = data.getStringExtra("piyolog_id") ?: return
        val linkId = data.getStringExtra("link_id") ?: return
        val linkToken = data.getStringExtra("link_token") ?: return

        progressDialog = ProgressDialogFragment.newInstance("通信中").apply {
            show(supportFragmentManager, "progress")
        }

        // Each outcome dismisses the progress dialog first. Only onSuccess leaves setup; the two
        // failure callbacks show a toast and keep the user here.
        VaccineSync.shared().forceSyncToApp(userId, linkId, linkToken, object : VaccineSync.OnForceSyncToAppListener {
            override fun onFailed() {
                progressDialog?.dismiss()
                Toast.makeText(this@SetupActivity, "リンクに失敗しました", Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess() {
                progressDialog?.dismiss()
                goToMain()
            }

            override fun onServerError() {
                progressDialog?.dismiss()
                Toast.makeText(this@SetupActivity, "通信エラー", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun startLoginWithPiyoLog() {
        val i = Intent()
        // Targets a component in another package by explicit name, so that app must be installed
        // and export this activity; otherwise a message is shown.
        i.setClassName("jp.co.mivavio.piyolog", "jp.co.mivavio.piyolog.OpenLinkActivity")
        i.putExtra("application_id", "jp.co.mivavio.vaccine")
        try {
            startActivityForResult(i, LINK_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openPiyoLogAppPage() {
        // A market: URI needs an installed store app to handle it. Without one, startActivity
        // throws and the toast is shown.
        val uri = "market://details?id=jp.co.mivavio.piyolog"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    // お問い合わせ
    private fun openContact() {
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        sendIntent.data = Uri.parse("mailto:")

        val emailIntent = Intent()
        emailIntent.action = Intent.ACTION_SENDTO
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@helpdesk.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject))
        val versionName = getVersionName(applicationContext)
        val androidVersion = Build.VERSION.RELEASE
        val osDeviceName = Build.MODEL
        // The body starts with two blank lines for the user's message, then the OS release, the
        // device model, and the app name with V and the version name. No user id exists at this
        // stage.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\nandroid:$androidVersion\n$osDeviceName\n${getString(R.string.app_name)} V$versionName\nNo User ID")
        // The selector limits resolution to apps that handle a mailto: ACTION_SENDTO, while the
        // outer intent still carries the recipient, subject and body extras.
        emailIntent.selector = sendIntent
        try {
            startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called by GuestLoginDialogFragment on OK because this activity implements its listener. The
     * baby form's RESULT_OK comes back as REGISTER_REQUEST_CODE.
     */
    override fun onGuestLoginPositive() {
        val intent = Intent(this@SetupActivity, SetupBabyActivity::class.java)
        startActivityForResult(intent, REGISTER_REQUEST_CODE)
    }

    private fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        val packageName = context.packageName
        // If the package lookup fails, this stays an empty string, so the email body then shows a
        // bare V.
        var versionName = ""
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return versionName
    }
}
