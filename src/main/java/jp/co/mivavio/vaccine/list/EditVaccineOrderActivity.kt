/*
 * Lets the user reorder vaccine groups and switch each one's visibility, then saves the visible
 * groups in their new order. The activity copies all groups and the enabled groups into lists and
 * hands the same list objects to the adapter. The adapter's up, down and visibility buttons then
 * change those lists in place. Pressing done collects the enabled groups in on-screen order and
 * saves them through SettingManager. Going home finishes without saving.
 */
package jp.co.mivavio.vaccine.list

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import jp.co.mivavio.vaccine.R
import jp.co.mivavio.vaccine.realm.VaccineGroup
import jp.co.mivavio.vaccine.util.SettingManager

class EditVaccineOrderActivity : AppCompatActivity() {
    lateinit var listView: ListView
    val adapter: VaccineGroupAdapter = VaccineGroupAdapter()
    var groups: ArrayList<VaccineGroup> = arrayListOf()
    var enableGroups: ArrayList<VaccineGroup> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_vaccine_order)

        setSupportActionBar(findViewById<Toolbar>(R.id.top_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.title = "予防接種並び替え"

        listView = findViewById(R.id.list_view)
        groups = ArrayList(SettingManager.shared.sortedAllGroups(this))
        enableGroups = ArrayList(SettingManager.shared.enableGroups(this))
        adapter.apply {
            // The adapter gets the same list instances, so its edits are visible through the
            // activity's fields as well.
            this.groups = this@EditVaccineOrderActivity.groups
            this.enableGroups = this@EditVaccineOrderActivity.enableGroups
        }
        listView.adapter = adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }

            R.id.action_done -> {
                // 入れ替えて、さらに、可視状態も変化させる
                val enableGroups: ArrayList<VaccineGroup> = arrayListOf()
                for (g in adapter.groups) {
                    if (adapter.enableGroups.contains(g)) {
                        enableGroups.add(g)
                    }
                }
                SettingManager.shared.updateEnableGroups(this, enableGroups)

                // RESULT_OK tells the caller that the settings changed; home finishes with no
                // result set.
                setResult(RESULT_OK)
                finish()
            }
        }

        // Every menu item is reported as handled, including ones matched by neither branch.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }


    // region VaccineGroupAdapter
    class VaccineGroupAdapter : BaseAdapter() {
        var groups = arrayListOf<VaccineGroup>()
        var enableGroups = arrayListOf<VaccineGroup>()
        override fun getCount(): Int { return groups.size }

        override fun getItem(position: Int): Any { return groups[position] }
        override fun getItemId(position: Int): Long { return position.toLong() }
        /**
         * Inflates a fresh cell on each call, and each listener captures this row's position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            @SuppressLint("InflateParams")
            val cell = LayoutInflater.from(parent?.context).inflate(R.layout.cell_vaccine_group, parent, false)
            val group = groups[position]
            cell.findViewById<ImageView>(R.id.icon_image_view).apply {
                setImageResource(group.largeIconResource())
            }
            cell.findViewById<TextView>(R.id.title_text_view).apply {
                text = group.vaccineName()
            }

            // ボタン
            cell.findViewById<ImageButton>(R.id.arrow_up_button).apply {
                setOnClickListener { upItem(position) }
            }
            cell.findViewById<ImageButton>(R.id.arrow_down_button).apply {
                setOnClickListener { downItem(position) }
            }
            cell.findViewById<ImageButton>(R.id.visibility_button).apply {
                // The button's selected state mirrors membership in enableGroups, and each tap
                // flips both together.
                isSelected = enableGroups.contains(group)
                setOnClickListener {
                    isSelected = !isSelected
                    if (isSelected) {
                        enableGroups.add(group)
                    } else {
                        enableGroups.remove(group)
                    }
                }
            }

            return cell
        }

        /**
         * Moves the item one place up: with [A, B, C], upItem(2) gives [A, C, B]. The first row is
         * left unchanged.
         */
        private fun upItem(position: Int) {
            if (position == 0) return
            val group = groups[position]
            groups.removeAt(position)
            groups.add(position-1, group)
            // Redrawing rebuilds the cells, so their listeners capture the new positions.
            notifyDataSetChanged()
        }
        private fun downItem(position: Int) {
            // The last row cannot move down.
            if (position == count-1) return
            val group = groups[position]
            groups.removeAt(position)
            groups.add(position+1, group)
            notifyDataSetChanged()
        }
    }
}
