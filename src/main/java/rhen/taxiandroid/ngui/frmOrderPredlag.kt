package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle
import app.layout.binding.DetailBinding
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse
import rhen.taxiandroid.protocol.OrderRecord

/** An offered order with Accept (minutes from frmMinuteList) and Decline; subclasses pick the order and the take call. */
abstract class OfferActivity : BaseActivity<DetailBinding>(DetailBinding::inflate) {
    /** The order shown with the extra "freeorder" true. */
    protected abstract fun freeOrder(session: Session): OrderRecord?
    protected abstract fun take(session: Session, order: OrderRecord, minutes: Int): AbstractPacketSimpleResponse?

    private lateinit var order: OrderRecord
    private var free = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session.getInstance() ?: return finish()
        free = intent.getBooleanExtra("freeorder", false)
        order = (if (free) freeOrder(session) else session.predlag.orderRecord) ?: return finish()
        with(binding) {
            gone(thirdButton, fourthButton, iconImage)
            label1.text = if (order.predvar) "Предварительный заказ" else "Заказ"
            label2.text = order.text
            firstButton.text = "Принять"
            secondButton.text = "Отказаться"
            firstButton.setOnClickListener {
                startActivityForResult(Intent(this@OfferActivity, frmMinuteList::class.java)
                    .putExtra(frmMinuteList.predvarFlagKey, order.predvar)
                    .putExtra(frmMinuteList.predvarTimeKey, order.predvarTime.toString())
                    .putExtra(frmMinuteList.arrivingMinutesKey, order.arrivingTimeMinutes), 1)
            }
            secondButton.setOnClickListener { answer { it.respondPredlag(order, false, 0) } }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        val minutes = data.getIntExtra("minuteTime", 0)
        answer { if (free) take(it, order, minutes) else it.respondPredlag(order, true, minutes) }
    }

    private fun answer(call: (Session) -> AbstractPacketSimpleResponse?) {
        val session = Session.getInstance() ?: return
        Thread {
            val reply = call(session)
            runOnUiThread {
                if (reply?.isSuccessful == true) finish()
                else binding.label3.text = reply?.message ?: "Нет ответа от сервера"
            }
        }.start()
    }
}

class frmOrderPredlag : OfferActivity() {
    override fun freeOrder(session: Session) = session.getFreeOrder()
    override fun take(session: Session, order: OrderRecord, minutes: Int) = session.takeFreeOrder(order, minutes.toByte())
}
