package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import app.layout.binding.FormBinding
import app.notification.AppPreferences
import rhen.taxiandroid.comm.Session

/** Start screen: callsign and password, Login starts the Session service. */
class frmWelcome : BaseActivity<FormBinding>(FormBinding::inflate) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(binding) {
            gone(secondButton, thirdButton, sectionSix, avatarImage, optionGroup)
            label4.text = intent.getStringExtra("ext_error_message") ?: ""
            val p = if (intent.hasExtra("ext_pozivnoy")) intent.getIntExtra("ext_pozivnoy", 0) else prefs.getPozivnoy()
            label1.text = "Позывной"
            nameInput.setText(if (p != 0) p.toString() else "")
            label2.text = "Пароль"
            emailInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            emailInput.setText(intent.getStringExtra("ext_password") ?: prefs.getPassword())
            firstButton.text = "Войти"
            firstButton.setOnClickListener { login() }
        }
    }

    private fun login() {
        val p = binding.nameInput.text.toString().trim().toIntOrNull()
        val pw = binding.emailInput.text.toString()
        if (p == null || pw.isEmpty()) {
            binding.label4.text = if (p == null) "Позывной должен быть числом" else "Введите пароль"
            return
        }
        binding.label4.text = ""
        prefs.setTempCredentials(AppPreferences.TempCredentials(p, pw))
        val intent = Intent(this, Session::class.java)
        stopService(intent)
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
    }
}
