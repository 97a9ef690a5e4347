package rhen.taxiandroid.ngui

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import app.layout.binding.FormBinding
import net.ConnectionException
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.NamedRecord

/** Choice of vehicle and driver (and pin code) when the server asks for them. */
class frmAuth : BaseActivity<FormBinding>(FormBinding::inflate) {
    interface Callback

    companion object {
        fun getExtraRetCode(): String = "ext_ret_code"
        fun getErrorText(code: Int): String? = when (code) {
            2 -> "Неверный позывной или пароль"
            3 -> "Выберите автомобиль и водителя"
            else -> null
        }
    }

    private lateinit var drivers: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session.getInstance() ?: return finish()
        with(binding) {
            gone(secondButton, thirdButton, sectionSix, avatarImage, label2, emailInput)
            label5.text = getErrorText(intent.getIntExtra(getExtraRetCode(), 0)) ?: ""
            label1.text = "ПИН-код"
            label3.text = "Автомобиль"
            fill(optionGroup, session.getVehicles())
            label4.text = "Водитель"
            drivers = RadioGroup(this@frmAuth)
            sectionFour.addView(drivers, 1)
            fill(drivers, session.getDrivers())
            firstButton.text = "Продолжить"
            firstButton.setOnClickListener { proceed(session) }
        }
    }

    private fun fill(group: RadioGroup, list: List<*>) {
        group.removeAllViews()
        group.orientation = LinearLayout.VERTICAL
        for (r in list.filterIsInstance<NamedRecord>())
            group.addView(RadioButton(this).apply { text = r.name; tag = r.idx })
    }

    private fun checkedIdx(group: RadioGroup): Int? = group.findViewById<RadioButton>(group.checkedRadioButtonId)?.tag as Int?

    private fun proceed(session: Session) {
        val vehicle = checkedIdx(binding.optionGroup)
        val driver = checkedIdx(drivers)
        if (vehicle == null || driver == null) {
            binding.label5.text = "Выберите автомобиль и водителя"
            return
        }
        val temp = prefs.getTempCredentials()
        val p = temp?.getPozivnoy() ?: prefs.getPozivnoy()
        val pw = temp?.getPassword() ?: prefs.getPassword()
        val pin = binding.nameInput.text.toString()
        Thread {
            try {
                session.createSession(p, pw, vehicle, driver, pin)
            } catch (e: ConnectionException) {
                runOnUiThread { Toast.makeText(applicationContext, "Нет связи с сервером", Toast.LENGTH_LONG).show() }
            }
        }.start()
        finish()
    }
}
