package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.layout.binding.DetailBinding
import net.StateDispatcher
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.chat.frmClientChat

/** The state screen: client state, message and current order, refreshed on each state event. */
class frmToMainForm : BaseActivity<DetailBinding>(DetailBinding::inflate) {
    private var bus: StateDispatcher? = null
    private val listener = StateDispatcher.Listener { e -> runOnUiThread { show(e.state, e.subState) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(binding) {
            gone(secondButton, thirdButton, fourthButton, iconImage)
            firstButton.text = "Чат с клиентом"
            firstButton.setOnClickListener { startActivity(Intent(this@frmToMainForm, frmClientChat::class.java)) }
        }
    }

    override fun onResume() {
        super.onResume()
        val session = Session.getInstance()
        bus = session?.getEventBus()?.also { it.register(listener) }
        show(session?.clientState?.state ?: -1, session?.clientState?.subState ?: 0)
    }

    override fun onPause() {
        bus?.unregister(listener)
        bus = null
        super.onPause()
    }

    private fun show(state: Int, subState: Int) {
        val client = Session.getInstance()?.clientState
        val order = client?.getOrderRecord()
        with(binding) {
            label1.text = "Состояние: $state, подсостояние: $subState"
            label2.text = client?.message ?: ""
            label3.text = if (order != null && order.idx != 0) "Заказ: ${order.text}" else ""
            firstButton.visibility = if (order != null && order.idx != 0 && order.isChatAvailable) View.VISIBLE else View.GONE
        }
    }
}
