package rhen.taxiandroid.ngui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import app.layout.binding.DetailBinding
import net.MessageInfo
import rhen.taxiandroid.comm.Session

/** Shows the session's pending messages one by one, oldest first; one instance at a time. */
class frmMessage : BaseActivity<DetailBinding>(DetailBinding::inflate) {
    companion object {
        private var shown: frmMessage? = null
    }

    private val handler = Handler(Looper.getMainLooper())
    private val next = Runnable { done() }
    private var current: MessageInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (shown != null) return finish()
        shown = this
        with(binding) {
            gone(secondButton, thirdButton, fourthButton, iconImage)
            firstButton.text = "OK"
            val tap = View.OnClickListener { if (current?.noDelay == true) done() }
            firstButton.setOnClickListener(tap)
            getRoot().setOnClickListener(tap)
        }
        showOldest()
    }

    override fun onDestroy() {
        handler.removeCallbacks(next)
        if (shown === this) shown = null
        super.onDestroy()
    }

    private fun done() {
        val list = Session.getInstance()?.getPendingMessages()
        if (list != null && current != null) list.remove(current)
        showOldest()
    }

    private fun showOldest() {
        handler.removeCallbacks(next)
        val m = Session.getInstance()?.getPendingMessages()?.firstOrNull()
        current = m
        if (m == null) {
            shown = null
            return finish()
        }
        binding.label1.text = m.caption
        binding.label2.text = m.message
        binding.firstButton.visibility = if (m.noDelay) View.VISIBLE else View.GONE
        handler.postDelayed(next, m.time * 1000L)
    }
}
