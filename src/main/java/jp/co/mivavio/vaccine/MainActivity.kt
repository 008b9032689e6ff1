/*
 * Main screen with three tabs (list, chart, menu) that swap fragments in fragment_container. The
 * selected tab is saved across recreation. Two gestures switch babies: a long press on any tab
 * opens the baby picker dialog, and two reselects of the list or chart tab within one second move
 * to the next baby. Both paths recreate the activity. The start/stop and resume/pause callbacks
 * clear and register notifications and turn sync polling on and off.
 */
package jp.co.mivavio.vaccine

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

import java.util.Date

import jp.co.mivavio.vaccine.chart.ChartFragment
import jp.co.mivavio.vaccine.dialog.BabySelectionDialogFragment
import jp.co.mivavio.vaccine.list.VaccineListFragment
import jp.co.mivavio.vaccine.menu.MenuFragment
import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineSync
import jp.co.mivavio.vaccine.util.NotificationManager

class MainActivity : BaseActivity(), TabLayout.OnTabSelectedListener, BabySelectionDialogFragment.OnFragmentInteractionListener {

    lateinit var tabLayout: TabLayout
    /**
     * A value of 0 means no first reselect is waiting.
     */
    private var lastTabReselectedTime: Long = 0
    /**
     * Bundle key for the selected tab position.
     */
    val TAB_STATE = "tab_state"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tabLayout = findViewById(R.id.tab_layout)

        initTabLayout()
        // Only a fresh start adds the list fragment. After recreation the FragmentManager restores
        // the fragment that was showing.
        if (savedInstanceState == null) {
            Log.d("MainActivity", "no SaveInstanceState")
            // Display One fragment when start.
            supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, VaccineListFragment(), getFragmentTag(0))
                    .commit()
        }
        if (savedInstanceState != null) {
            Log.d("MainActivity", "has SaveInstanceState")
            val state = savedInstanceState.getInt(TAB_STATE, 0)
            // The tab is selected before the listener is added below, so restoring it does not
            // trigger a fragment replace. The `!!` throws if the saved position has no tab.
            tabLayout.getTabAt(state)!!.select()
            tabUnselected(0)
            tabSelected(state)
        }
        // The listener is registered last so the setup above fires no tab callbacks.
        tabLayout.addOnTabSelectedListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Log.d("MainActivity", "onSaveInstanceState")
        val selected = tabLayout.selectedTabPosition
        outState.putInt(TAB_STATE, selected)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Notifications are cleared while this screen is visible and registered again in onStop,
        // when it leaves view.
        NotificationManager.clear(applicationContext)
    }

    override fun onStop() {
        NotificationManager.registerNotification(applicationContext)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Polling is re-enabled only when enableSync is true. onPause disables it and clears the
        // timer unconditionally.
        if (VaccineSync.shared().enableSync()) {
            VaccineSync.shared().setDisablePolling(false)
            VaccineSync.shared().sync()
        }
    }

    override fun onPause() {
        super.onPause()
        VaccineSync.shared().setDisablePolling(true)
        VaccineSync.shared().clearPollingTimer()
    }

    /**
     * タブレイアウト初期化
     */
    private fun initTabLayout() {
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_list))
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_chart))
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_menu))

        // 各タブに長押し時の処理を設定
        val tabStrip: LinearLayout = tabLayout.getChildAt(0) as LinearLayout
        val tabsCount: Int = tabStrip.childCount
        for (i in 0 until tabsCount) {
            // The lambda returns showBabySelection's result, so the long click is consumed only
            // when the dialog is shown.
            tabStrip.getChildAt(i).setOnLongClickListener {
                // TRICK: タブを長押しすると赤ちゃん切替ダイアログを表示
                showBabySelection()
            }
        }
    }

    private fun showBabySelection(): Boolean {
        Log.d("MainActivity", "show_baby_selection")
        // 赤ちゃんが1人のみの場合はなにもしない
        if (RealmManager.shared.getBabyCount(this) < 2) {
            return false
        }
        if (tabLayout.selectedTabPosition == 3) {
            return false
        }
        val fragment = BabySelectionDialogFragment()
        fragment.show(supportFragmentManager, "select_baby")
        return true
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Replace the view of Fragment container when tab is selected.
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, getTabItem(tab.position), getFragmentTag(tab.position))
                .commit()
        tabSelected(tab.position)
    }

    private fun getTabItem(position: Int): Fragment {
        // Any position other than 1 or 2 falls back to the list.
        return when (position) {
            1 -> ChartFragment()
            2 -> MenuFragment()
            else -> VaccineListFragment()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        tabUnselected(tab.position)
    }

    /**
     * 同じタブを素早く2回再選択すると次の赤ちゃんに切り替える
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
        // メニュータブでは何もしない
        if (tab.position >= 2) {
            // Position 2 is the menu tab.
            return
        }

        val time = Date().time
        // Example: a reselect at t=5000 arms the timer. At 5600 the gap is 600 < 1000, so the app
        // switches baby and resets. At 6500 instead, the gap is 1500, so 6500 becomes the new
        // mark.
        if (lastTabReselectedTime == 0L) {
            lastTabReselectedTime = time
            return
        }

        // TRICK: 1秒以内の再選択で切り替え
        if (time - lastTabReselectedTime < 1000) {
            RealmManager.shared.selectNextBaby(this)
            lastTabReselectedTime = 0L
            // recreate goes through onSaveInstanceState, so the same tab is shown again.
            recreate()
        } else {
            lastTabReselectedTime = time
        }
    }

    private fun getFragmentTag(position: Int): String {
        // Positions outside 0–2 also get "List", which matches getTabItem's fallback.
        var tag = "List"
        when (position) {
            0 -> tag = "List"
            1 -> tag = "Chart"
            2 -> tag = "Menu"
        }
        return tag
    }

    override fun onFragmentInteraction(babyId: String) {
        val baby = RealmManager.shared.getBaby(this, babyId)
        // An id with no matching baby is ignored and nothing changes.
        if (baby == null) return

        val pref = applicationContext.getSharedPreferences(AppController.PREF_NAME, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(AppController.PREF_KEY_SELECTED_BABY_ID, baby.babyId)
        // apply updates the in-memory preferences immediately and writes to disk in the
        // background, so later reads see the new id.
        editor.apply()

        recreate()
    }

    private fun tabSelected(position: Int) {
        // do nothing.
    }

    private fun tabUnselected(position: Int) {
        // do nothing.
    }
}
