/*
 * Acts as the launch screen and sets no layout of its own. It checks whether an account exists and
 * then forwards to the main screen or to first-run setup. Either way it finishes itself, so it
 * never stays on the back stack.
 */
package jp.co.mivavio.vaccine

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import jp.co.mivavio.vaccine.realm.RealmManager
import jp.co.mivavio.vaccine.realm.VaccineSync
import jp.co.mivavio.vaccine.setup.SetupActivity
import jp.co.mivavio.vaccine.util.SettingManager

/**
 * TRICK: 起動時画面用
 * 一旦本Activityにてアカウントの有無を判定し、遷移先を決める
 */
class InitialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Decides the route on every fresh launch of this activity. Having no account means setup
        // has not been completed.
        if (RealmManager.shared.hasAccount()) {
            goToMain()
        } else {
            showSetup()
        }
    }

    /**
     * TRICK: メイン画面
     * インフルエンザ設定を更新し、同期してからメイン画面へ遷移する
     */
    private fun goToMain() {
        SettingManager.shared.updateForInfluenza(this)

        // The influenza settings update and the sync request are both issued before MainActivity
        // starts.
        VaccineSync.shared().sync()
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here means Back from the next screen exits the app instead of returning to
        // this empty activity.
        finish()
    }

    /**
     * 初回起動時のセットアップ画面
     */
    private fun showSetup() {
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }
}
