/*
 * Builds the menu screen with four lists: baby selection, one settings row, notification settings
 * and general links. `onCreate` loads the live Realm query of babies, and `onCreateView` wires
 * each list to its own adapter and click handler. `updateLists` copies the babies into the
 * selection adapter and rebuilds the four notification rows from shared preferences. It runs on
 * every resume and after every notification change, so each dialog saves its value first and then
 * calls it. The nested dialog fragment and the two adapters exist only to serve these lists.
 */
package jp.co.mivavio.vaccine.menu

import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.realm.RealmResults
import java.util.GregorianCalendar
import java.util.Locale
import jp.co.mivavio.vaccine.AppController
import jp.co.mivavio.vaccine.BaseActivity
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.WebViewActivity
import jp.co.mivavio.vaccine.list.EditVaccineOrderActivity
import jp.co.mivavio.vaccine.realm.Baby
import jp.co.mivavio.vaccine.realm.RealmManager

class MenuFragment : Fragment() {

    lateinit var selectBabyListView: ListView
    lateinit var notificationListView: ListView
    lateinit var settingListView: ListView
    lateinit var generalListView: ListView

    /**
     * Live query result, or null when the realm is unavailable. `updateLists` copies it in the
     * same order into the selection adapter, so a row position is also an index into this
     * collection.
     */
    var babies: RealmResults<Baby>? = null

    private var selectBabyAdapter: BabyItemAdapter? = null
    private var settingListAdapter: FlexibleSubItemAdapter? = null
    private var notificationListAdapter: FlexibleSubItemAdapter? = null
    private var generalListAdapter: FlexibleSubItemAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps only babies whose `deleted` flag is false, ordered by `createdAt`. Each safe call
        // leaves `babies` null if any step yields null.
        babies = RealmManager.shared.realm?.where(Baby::class.java)?.equalTo("deleted", false)?.findAll()?.sort("createdAt")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_menu, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.top_bar)
        toolbar.title = "メニュー"

        this.selectBabyListView = view.findViewById(R.id.select_baby_list_view)
        this.settingListView = view.findViewById(R.id.setting_list_view)
        this.notificationListView = view.findViewById(R.id.notification_list_view)
        this.generalListView = view.findViewById(R.id.general_list_view)

        val addBabyButton = view.findViewById<Button>(R.id.add_baby_button)
        addBabyButton.setOnClickListener {
            val linkInfo = RealmManager.shared.getLinkInfo()
            // Both branches only show a message; no baby is added here. A missing link record
            // counts the same as a guest link.
            if (linkInfo == null || linkInfo.isGuest) {
                Toast.makeText(this.context, "子供の追加には「ぴよログ」アプリとの連携が必要です。\n連携は初回起動時に行うことができます。", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this.context, "子供の追加は「ぴよログ」アプリで行うと反映されます。", Toast.LENGTH_LONG).show()
            }
        }

        var babyList = ArrayList<Baby>()
        // Starts with an empty list because this adapter's `getCount` dereferences `itemList` with
        // `!!`. The list view must find a non-null list before `updateLists` fills in the real
        // one.
        this.selectBabyAdapter = BabyItemAdapter(requireActivity()).apply { this.itemList = babyList }

        // 子供選択リスト
        selectBabyListView.adapter = selectBabyAdapter
        // Reads the tapped baby from `babies` by position, which matches the row shown because
        // `updateLists` copies `babies` in order.
        selectBabyListView.setOnItemClickListener { _, _, position, _ ->
            val baby = babies?.get(position)
            if (baby == null) {
                return@setOnItemClickListener
            }
            // 選択した
            requireActivity().getSharedPreferences("jp.co.mivavio.vaccine.VaccineData", Activity.MODE_PRIVATE)
                .edit()
                .putString("selected_baby_id", baby.babyId)
                .apply()
            Log.d("SettingFragment", "selected:${baby.babyId}")
            when (val activity = activity) {
                is BaseActivity -> {
                    // When the activity reports `true`, the handler stops before `updateLists`.
                    // Otherwise the lists are refreshed in place so the check mark moves to the
                    // tapped row.
                    if (activity.recreateIfNeeded()) {
                        return@setOnItemClickListener
                    }
                }
            }
            updateLists()
        }

        val settingItemList = ArrayList<String>()

        this.settingListAdapter = FlexibleSubItemAdapter(requireContext())
        settingItemList.add("ワクチンの表示/非表示と並び替え")
        val settingItemMapList = ArrayList<Map<String, String>>()
        for (i in settingItemList.indices) {
            val itemListMap = HashMap<String, String>()
            itemListMap["Title"] = settingItemList[i]
            // An empty subtitle makes the adapter use the single-line row layout.
            itemListMap["SubTitle"] = ""
            settingItemMapList.add(itemListMap)
        }
        this.settingListAdapter?.itemList = settingItemMapList
        settingListView.adapter = settingListAdapter
        // There is only one row, so the position is ignored and any tap opens the vaccine order
        // screen.
        settingListView.setOnItemClickListener { _, _, _, _ ->
            showEditOrderVaccine()
        }

        // This adapter has no rows until `updateLists` runs. The positions 0 to 3 below follow the
        // order of `timeItemList` in `updateLists`.
        this.notificationListAdapter = FlexibleSubItemAdapter(requireContext())
        notificationListView.adapter = this.notificationListAdapter
        notificationListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> changeNotificationTime()
                1 -> showSetupNotificationDialogForTheDay()
                2 -> showSetupNotificationDialogForPreviousDay()
                3 -> showSetupNotificationDialogForOneWeekAgo()
            }
        }

        this.generalListAdapter = FlexibleSubItemAdapter(requireContext())
        val generalItemList = ArrayList<String>()
        generalItemList.add("このアプリをレビューする")
        generalItemList.add("お問い合わせ")
        generalItemList.add("利用規約")
        generalItemList.add("予防接種情報の出典および監修")
        generalItemList.add("プライバシーポリシー")
        val generalItemMapList = ArrayList<Map<String, String>>()
        for (i in generalItemList.indices) {
            val itemListMap = HashMap<String, String>()
            itemListMap["Title"] = generalItemList[i]
            itemListMap["SubTitle"] = ""
            // Every general row has an empty subtitle, so all of them render as single-line rows.
            generalItemMapList.add(itemListMap)
        }
        this.generalListAdapter?.itemList = generalItemMapList
        generalListView.adapter = this.generalListAdapter
        // Positions follow the order of generalItemList above; inserting a row means renumbering
        // these branches.
        generalListView.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> showAppReview()
                1 -> showContacts()
                2 -> showEULA()
                3 -> showSupervision()
                4 -> showPrivacy()
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on resume makes the lists show changes made on other screens or in dialogs
        // while this fragment was paused.
        this.updateLists()
    }

    /**
     * Rebuilds the baby rows and the notification rows. If `getBaby` returns null, it returns at
     * once and leaves both lists as they were.
     */
    private fun updateLists() {
        val babyList = ArrayList<Baby>()
        // Stays -1 when no baby matches the selected id, and then no row shows a check mark.
        var selectedIndex = -1
        val selectBaby = RealmManager.shared.getBaby(requireActivity().applicationContext) ?: return
        val selectedId = selectBaby.babyId
        Log.d("selected baby id", selectedId)
        // An empty result gives the range 0..-1, which runs no iterations. With babies [A, B, C]
        // and B selected, the loop copies all three and sets `selectedIndex` to 1.
        for (index in 0..(babies!!.size - 1)) {
            babies?.get(index)?.let {
                babyList.add(it)
                if (it.babyId == selectedId) {
                    selectedIndex = index
                }
            }
        }

        this.selectBabyAdapter?.itemList = babyList
        this.selectBabyAdapter?.checkedIndex = selectedIndex
        this.selectBabyAdapter?.notifyDataSetChanged()

        // If the fragment is detached, the baby list is already updated but the notification rows
        // keep their old values.
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return

        // Defaults apply when nothing is stored: 9:00, with the same-day, one-day-before and
        // one-week-before notices all enabled.
        val hour = pref.getInt(AppController.PREF_KEY_NOTIFICATION_HOUR, 9)
        val minute = pref.getInt(AppController.PREF_KEY_NOTIFICATION_MINUTE, 0)
        val noticeTheDay = pref.getBoolean(AppController.PREF_KEY_ENABLE_THE_DAY_NOTIFICATION, true)
        val noticeOneDayAgo = pref.getBoolean(AppController.PREF_KEY_ENABLE_ONE_DAY_AGO_NOTIFICATION, true)
        val noticeOneWeekAgo = pref.getBoolean(AppController.PREF_KEY_ENABLE_ONE_WEEK_AGO_NOTIFICATION, true)

        val timeItemList = ArrayList<String>()
        timeItemList.add("通知時間")
        timeItemList.add("予定の当日")
        timeItemList.add("予定の前日")
        timeItemList.add("予定の一週間前")

        val timeSubItemList = ArrayList<String>()
        // The minute is zero-padded and the hour is not, so hour 9 and minute 5 give "9:05".
        timeSubItemList.add(String.format("%d:%02d", hour, minute))
        timeSubItemList.add(if (noticeTheDay) "通知する" else "通知しない")
        timeSubItemList.add(if (noticeOneDayAgo) "通知する" else "通知しない")
        timeSubItemList.add(if (noticeOneWeekAgo) "通知する" else "通知しない")

        val timeItemListMapList = ArrayList<Map<String, String>>()
        // Pairs the two four-entry lists by index. A row added to one list needs a matching entry
        // in the other, or `timeSubItemList[i]` goes out of range.
        for (i in timeItemList.indices) {
            val itemListMap = HashMap<String, String>()
            itemListMap["Title"] = timeItemList[i]
            itemListMap["SubTitle"] = timeSubItemList[i]
            timeItemListMapList.add(itemListMap)
        }
        this.notificationListAdapter?.itemList = timeItemListMapList
        this.notificationListAdapter?.notifyDataSetChanged()
    }

    /**
     * Opens a 24-hour time picker seeded with the stored time. When a time is set, it saves the
     * time first and then refreshes, so the row shows the new value.
     */
    private fun changeNotificationTime() {
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return
        val hour = pref.getInt(AppController.PREF_KEY_NOTIFICATION_HOUR, 9)
        val minute = pref.getInt(AppController.PREF_KEY_NOTIFICATION_MINUTE, 0)
        val dialog = TimePickerDialog(requireActivity(),
            { _, hourOfDay, minute ->
                updateNotificationTime(hourOfDay, minute)
                this.updateLists()
            }, hour, minute, true)

        // Only cancelling makes the fragment's root view visible again; setting a time does not
        // touch visibility.
        dialog.setOnCancelListener {
            this.view?.visibility = View.VISIBLE
        }
        dialog.show()
    }

    private fun updateNotificationTime(hour: Int, minute: Int) {
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return
        // Both fields go through one editor. `apply` updates the in-memory preferences at once, so
        // an `updateLists` call right after this reads the new time.
        pref.edit().putInt(AppController.PREF_KEY_NOTIFICATION_HOUR, hour)
            .putInt(AppController.PREF_KEY_NOTIFICATION_MINUTE, minute)
            .apply()
    }

    private fun showEditOrderVaccine() {
        startActivity(Intent(this.context, EditVaccineOrderActivity::class.java))
    }

    /**
     * Row 0 of the dialog means enabled and row 1 means disabled. The preselected row comes from
     * the stored flag, which defaults to enabled.
     */
    private fun showSetupNotificationDialogForTheDay() {
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return
        val noticeTheDay = pref.getBoolean(AppController.PREF_KEY_ENABLE_THE_DAY_NOTIFICATION, true)
        val dialog = SelectionDialogFragment().apply {
            this.title = "予定の当日"
            this.items = ArrayList<String>().apply {
                add("通知する")
                add("通知しない")
            }
            this.defaultItem = if (noticeTheDay) 0 else 1
            // A single-choice list has no confirm step. The tapped row is saved as `which == 0`,
            // the menu is refreshed, and the dialog closes immediately.
            this.onClickListener = DialogInterface.OnClickListener { dialog, which ->
                val noticeTheDay = (which == 0)
                pref.edit().putBoolean(AppController.PREF_KEY_ENABLE_THE_DAY_NOTIFICATION, noticeTheDay).apply()
                this@MenuFragment.updateLists()
                dialog.dismiss()
            }
        }

        // Without a fragment manager, the method returns and no dialog is shown.
        val fragmentManager = this.fragmentManager
            ?: return
        dialog.show(fragmentManager, "SetupNotificationDialog")
    }

    /**
     * Same flow as the same-day dialog, but it reads and writes the one-day-before key.
     */
    private fun showSetupNotificationDialogForPreviousDay() {
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return
        val noticeOneDayAgo = pref.getBoolean(AppController.PREF_KEY_ENABLE_ONE_DAY_AGO_NOTIFICATION, true)
        val dialog = SelectionDialogFragment().apply {
            this.title = "予定の前日"
            this.items = ArrayList<String>().apply {
                add("通知する")
                add("通知しない")
            }
            this.defaultItem = if (noticeOneDayAgo) 0 else 1
            this.onClickListener = DialogInterface.OnClickListener { dialog, which ->
                val noticeOneDayAgo = (which == 0)
                pref.edit().putBoolean(AppController.PREF_KEY_ENABLE_ONE_DAY_AGO_NOTIFICATION, noticeOneDayAgo).apply()
                this@MenuFragment.updateLists()
                dialog.dismiss()
            }
        }
        val fragmentManager = this.fragmentManager
            ?: return
        // All three notification dialogs use the same fragment tag.
        dialog.show(fragmentManager, "SetupNotificationDialog")
    }

    /**
     * Same flow as the same-day dialog, but it reads and writes the one-week-before key.
     */
    private fun showSetupNotificationDialogForOneWeekAgo() {
        val pref = context?.getSharedPreferences(AppController.PREF_NAME, Activity.MODE_PRIVATE)
            ?: return
        val noticeOneWeekAgo = pref.getBoolean(AppController.PREF_KEY_ENABLE_ONE_WEEK_AGO_NOTIFICATION, true)
        val dialog = SelectionDialogFragment().apply {
            this.title = "予定の一週間前"
            this.items = ArrayList<String>().apply {
                add("通知する")
                add("通知しない")
            }
            this.defaultItem = if (noticeOneWeekAgo) 0 else 1
            this.onClickListener = DialogInterface.OnClickListener { dialog, which ->
                val noticeOneWeekAgo = (which == 0)
                pref.edit().putBoolean(AppController.PREF_KEY_ENABLE_ONE_WEEK_AGO_NOTIFICATION, noticeOneWeekAgo).apply()
                this@MenuFragment.updateLists()
                dialog.dismiss()
            }
        }

        val fragmentManager = this.fragmentManager
            ?: return
        dialog.show(fragmentManager, "SetupNotificationDialog")
    }

    private fun showAppReview() {
        // Returns when detached, before `requireActivity` could throw.
        this.context ?: return
        // The market scheme opens the store listing for this package; with no app able to handle
        // it, a message is shown instead.
        val reviewUrl = "market://details?id=" + this.requireActivity().applicationContext.packageName
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this.context, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the in-app web view, passing the page address and the screen title as the extras `url`
     * and `title`. The intent is built from the application context but started from the activity.
     */
    private fun showEULA() {
        this.context ?: return
        val intent = Intent(this.requireActivity().applicationContext, WebViewActivity::class.java)
        val url = "https://www.vendor.example/app/vaccine/eula.html"
        intent.putExtra("url", url)
        intent.putExtra("title", "利用規約")
        this.requireActivity().startActivity(intent)
    }

    /**
     * Same extras as `showEULA`, but with no detached check, so it relies on `requireActivity`
     * finding an attached activity.
     */
    private fun showSupervision() {
        val intent = Intent(this.requireActivity().applicationContext, WebViewActivity::class.java)
        val url = "https://www.vendor.example/app/vaccine/html/supervision.html"
        intent.putExtra("url", url)
        intent.putExtra("title", "監修")
        this.requireActivity().startActivity(intent)
    }

    private fun showPrivacy() {
        this.context ?: return
        val intent = Intent(this.requireActivity().applicationContext, WebViewActivity::class.java)
        // Uses the same web view extras as the other link rows.
        val url = "https://www.vendor.example/privacy.html"
        intent.putExtra("url", url)
        intent.putExtra("title", "プライバシーポリシー")
        this.requireActivity().startActivity(intent)
    }

    /**
     * Builds an email draft to support. The body starts with two blank lines, followed by the OS
     * release, device model, app name with `V` and version, and the user id.
     */
    private fun showContacts() {
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
        }
        val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))
            putExtra(Intent.EXTRA_SUBJECT, "お問い合わせ：ぴよログ予防接種")
            val context = requireActivity().applicationContext
            val version = getVersionName(context)
            val model = Build.MODEL //Model 機種名
            val release = Build.VERSION.RELEASE //OSバージョン
            // Uses the literal "no user id" when there is no link record or its user id is null.
            val userId = RealmManager.shared.getLinkInfo()?.userId ?: "no user id"

            putExtra(Intent.EXTRA_TEXT, "\n\nandroid:$release\n$model\n${getString(R.string.app_name)} V$version\nUser ID:$userId")
            // With a `mailto:` selector, only apps that handle mail links are offered, while
            // `mailIntent` still carries the recipients, subject and body. If nothing matches, the
            // catch below shows a message.
            selector = emailIntent
        }

        try {
            requireActivity().startActivity(mailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this.context, R.string.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads this package's `versionName`. If the package lookup fails, it returns an empty string,
     * so the mail body then shows a bare `V`.
     */
    private fun getVersionName(context: Context): String {
        val pm = context.packageManager
        return try {
            val packageInfo = pm.getPackageInfo(context.packageName,
                0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * A single-choice dialog configured through its properties before `show`, not through fragment
     * arguments. `items` must be set before the dialog is created, because `onCreateDialog`
     * dereferences it with `!!`.
     */
    class SelectionDialogFragment: DialogFragment() {
        var title: String = ""
        var items: List<String>? = null
        var defaultItem = 0
        var onClickListener: DialogInterface.OnClickListener? = null

        override fun onDestroy() {
            super.onDestroy()
            // Drops the listener, which captures the enclosing menu fragment and its preferences,
            // once this dialog fragment is destroyed.
            this.onClickListener = null
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(requireActivity())
            // `defaultItem` preselects a row, and every tap goes straight to `onClickListener`.
            // The cancel button has no listener and only closes the dialog.
            return builder.setTitle(this.title)
                .setSingleChoiceItems(this.items!!.toTypedArray(), defaultItem, onClickListener)
                .setNegativeButton("キャンセル", null)
                .create()
        }

        override fun onPause() {
            super.onPause()
            // Dismisses on every pause, so the dialog closes whenever the screen leaves the
            // foreground.
            dismiss()
        }
    }

    /**
     * Renders rows from maps with `Title` and `SubTitle` keys. Each call inflates a new row rather
     * than reusing `convertView`.
     */
    private class FlexibleSubItemAdapter(val context: Context): BaseAdapter() {

        var itemList: List<Map<String, String>>? = null

        override fun getCount(): Int {
            // A null list counts as zero rows.
            return itemList?.size ?: 0
        }

        override fun getItem(position: Int): Map<String, String> {
            // Returns an empty map for a null list, so the row gets a null title.
            return this.itemList?.get(position) ?: HashMap()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val itemData = getItem(position)
            val title = itemData["Title"]
            val subtitle = itemData["SubTitle"]
            val inflater = LayoutInflater.from(parent?.context ?: this.context)
            val rowView: View
            // Picks the layout per row. A null or empty subtitle gives a one-line row; otherwise a
            // two-line row is used with the subtitle in gray. For example, `Title` "通知時間" with
            // `SubTitle` "9:00" gives two lines.
            if (subtitle.isNullOrEmpty()) {
                rowView = inflater.inflate(android.R.layout.simple_list_item_1,
                    parent,
                    false)
                val textView = rowView.findViewById<TextView>(android.R.id.text1)
                textView.text = title
            } else {
                rowView = inflater.inflate(android.R.layout.simple_list_item_2,
                    parent,
                    false)
                val textView = rowView.findViewById<TextView>(android.R.id.text1)
                val subtextView = rowView.findViewById<TextView>(android.R.id.text2)
                textView.text = title
                subtextView.text = subtitle
                subtextView.setTextColor(Color.GRAY)
            }
            return rowView
        }

        fun destroy() {
        }
    }

    /**
     * Renders baby rows with a color-tinted icon, a name, a birthday and a check mark. `itemList`
     * must be non-null before any count or item is requested, because both use `!!`.
     */
    private class BabyItemAdapter(val context: Context): BaseAdapter() {

        var itemList: List<Baby>? = null
        /**
         * Index of the checked row; -1 checks none.
         */
        var checkedIndex = -1

        override fun getCount(): Int {
            return itemList!!.size
        }

        override fun getItem(position: Int): Baby {
            return itemList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val context = parent?.context ?: this.context
            val item = getItem(position)
            val rowView = LayoutInflater.from(context)
                .inflate(R.layout.cell_baby_select, parent, false)

            val thumbnailView = rowView.findViewById<ImageView>(R.id.baby_icon)
            val nameLabel = rowView.findViewById<TextView>(R.id.name_text_view)
            val birthdayLabel = rowView.findViewById<TextView>(R.id.birthday_text_view)
            val checkMark = rowView.findViewById<ImageView>(R.id.check_mark)

            nameLabel.text = item.nickname
            // The icon tint and the birthday text share one theme color taken from the baby's
            // color setting.
            thumbnailView.setColorFilter(ContextCompat.getColor(context, item.getBabyColor(context).themeColorResource()))
            birthdayLabel.setTextColor(ContextCompat.getColor(context, item.getBabyColor(context).themeColorResource()))

            if (this.checkedIndex == position) {
                checkMark.visibility = View.VISIBLE
            } else {
                // Uses INVISIBLE rather than GONE so the mark keeps its space and the unchecked
                // rows stay aligned.
                checkMark.visibility = View.INVISIBLE
            }

            val birthday = item.birthday
            // Zero means the birthday is unset, and a fixed label is shown instead of a date.
            if (birthday == 0) {
                birthdayLabel.text = "(生年月日設定なし)"
            }
            else {
                // The birthday is packed as year*10000 + month*100 + day. For a value ending in
                // 0415, month = 415 / 100 = 4 and day = 415 - 400 = 15.
                val year = birthday / 10000
                val month = (birthday - year * 10000) / 100
                val day = birthday - (year * 10000 + month * 100)

                // Asks for the best Japanese-locale pattern with a four-digit year, an abbreviated
                // month and a day. Calendar months start at 0, hence `month - 1`.
                val bestFormat = DateFormat.getBestDateTimePattern(Locale.JAPAN, "yyyyMMMd")
                val cal = GregorianCalendar.getInstance()
                cal.set(year, month - 1, day)
                val birthdayText = DateFormat.format(bestFormat, cal).toString()
                // Adds a fixed suffix after the formatted date.
                birthdayLabel.text = String.format("%s生", birthdayText)
            }

            return rowView
        }
    }
}
