package jp.co.mivavio.vaccine

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.co.mivavio.vaccine.realm.RealmManager

/**
 * Applies the selected baby's colour theme before the content is created. With no baby the
 * manifest's theme (AppTheme) is kept.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * The theme onCreate put in place, so recreateIfNeeded can compare against it. Without a
     * selected baby it stays AppTheme.
     */
    private var appliedTheme: Int = R.style.AppTheme

    override fun onCreate(savedInstanceState: Bundle?) {
        selectedBabyTheme()?.let {
            // setTheme has to come before super.onCreate and setContentView. Applied later, it
            // would not reach views that were already inflated.
            setTheme(it)
            appliedTheme = it
        }
        super.onCreate(savedInstanceState)
    }

    /**
     * Recreates the activity when the selected baby's theme differs from the applied one.
     *
     * @return true when recreate() was called
     */
    fun recreateIfNeeded(): Boolean {
        // Having no baby counts as AppTheme, the theme onCreate keeps in that case. So clearing
        // the selection recreates the activity only when a baby theme was applied.
        val theme = selectedBabyTheme() ?: R.style.AppTheme
        if (theme == appliedTheme) {
            return false
        }
        recreate()
        return true
    }

    private fun selectedBabyTheme(): Int? {
        val baby = RealmManager.shared.getBaby(this) ?: return null
        return baby.getBabyColor(this).theme()
    }
}
