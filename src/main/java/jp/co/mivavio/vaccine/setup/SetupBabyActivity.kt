/*
 * Collects a guest baby's nickname, sex and optional birthday, then stores a guest LinkInfo and a
 * Baby in one Realm transaction and returns RESULT_OK. The birthday lives in the year, month and
 * day fields, where year 0 means unset. The date picker, the reset button and registration all
 * read or write these fields, and updateBirthdayButton copies them onto the button label.
 */
package jp.co.mivavio.vaccine.setup

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.LinkInfo
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.SexType

class SetupBabyActivity : AppCompatActivity() {

    lateinit var nicknameEditText: EditText
    lateinit var manRadioButton: RadioButton
    lateinit var womanRadioButton: RadioButton
    lateinit var notSelectedRadioButton: RadioButton
    lateinit var birthdayButton: Button
    lateinit var resetBirthdayButton: Button
    lateinit var registerButton: Button

    /**
     * month is kept 1-based (1 to 12). showCalendar and dateString convert it to and from
     * Calendar's 0-based months.
     */
    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_baby)

        nicknameEditText = findViewById(R.id.nickname_edit_text)
        manRadioButton = findViewById(R.id.man_radio_button)
        womanRadioButton = findViewById(R.id.woman_radio_button)
        notSelectedRadioButton = findViewById(R.id.not_selected_radio_button)
        birthdayButton = findViewById(R.id.birth_button)
        resetBirthdayButton = findViewById(R.id.reset_button)
        registerButton = findViewById(R.id.register_button)

        birthdayButton.setOnClickListener { showCalendar() }
        resetBirthdayButton.setOnClickListener { resetBirthday() }
        registerButton.setOnClickListener { registerBaby() }
    }

    private fun showCalendar() {
        val today = GregorianCalendar.getInstance()
        var y = year
        var m = month
        var d = day

        // 初回時
        if (y == 0) {
            // With no birthday chosen yet, the picker opens on today. For example, Calendar month
            // 3 (April) becomes m = 4 and is passed to the dialog as 3.
            y = today.get(Calendar.YEAR)
            m = today.get(Calendar.MONTH) + 1
            d = today.get(Calendar.DAY_OF_MONTH)
        }

        // The listener's month is 0-based, so it gets 1 added before it is stored.
        val dateDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            setBirthday(year, month + 1, dayOfMonth)
        }, y, m - 1, d)

        // Capping the picker at the current time makes future dates unselectable.
        dateDialog.datePicker.maxDate = System.currentTimeMillis()

        dateDialog.show()
    }

    private fun resetBirthday() {
        year = 0
        month = 0
        day = 0
        updateBirthdayButton()
    }

    private fun setBirthday(year: Int, month: Int, day: Int) {
        this.year = year
        this.month = month
        this.day = day
        updateBirthdayButton()
    }

    private fun updateBirthdayButton() {
        if (year == 0) {
            birthdayButton.text = "設定なし"
        } else {
            val dateText = dateString(year, month, day)
            birthdayButton.text = dateText.toString()
        }
    }

    private fun dateString(year: Int, month: Int, day: Int): CharSequence {
        // getBestDateTimePattern orders year, abbreviated month and day to suit the default
        // locale, so the label follows local date conventions.
        val format = "yyyyMMMd"
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), format)
        val c = GregorianCalendar.getInstance()
        c.set(year, month - 1, day)
        return DateFormat.format(pattern, c)
    }

    private fun registerBaby() {
        val nickname = nicknameEditText.text.toString()
        if (nickname.isEmpty()) {
            Toast.makeText(this, "ニックネームを入力してください", Toast.LENGTH_SHORT).show()
            return
        }
        nicknameEditText.clearFocus()
        // If no radio button is checked, sex stays MAN.
        var sexType = SexType.MAN
        if (manRadioButton.isChecked) {
            sexType = SexType.MAN
        } else if (womanRadioButton.isChecked) {
            sexType = SexType.WOMAN
        } else if (notSelectedRadioButton.isChecked) {
            sexType = SexType.UNDEFINED
        }

        val linkInfo = LinkInfo().apply {
            userId = "guest"
            linkId = ""
            linkToken = ""
        }

        val baby = Baby().apply {
            userId = linkInfo.userId
            // userId here is the Baby's own, just copied from linkInfo, so the id is always
            // guest-1.
            babyId = "${userId}-1"
            this.nickname = nickname
            sex = sexType
            // Packs the date as a yyyymmdd integer. For example, 2023, 4, 5 gives 20230405. An
            // unset birthday stores 0.
            birthday = year * 10000 + month * 100 + day
        }

        // Both objects are committed in one transaction so they are written together. When the
        // shared realm is null, the block is skipped.
        RealmManager.shared.realm?.also {
            it.beginTransaction()
            it.copyToRealm(linkInfo)
            it.copyToRealm(baby)
            it.commitTransaction()
        }

        // RESULT_OK is what makes SetupActivity go on to MainActivity.
        setResult(RESULT_OK)
        finish()
    }
}
