package rhen.taxiandroid.ngui.chat

import android.os.Bundle
import androidx.lifecycle.Observer
import app.layout.binding.FormBinding
import rhen.taxiandroid.comm.ChatHelper
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.BaseActivity
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse

/** Chat with the client of the current order. */
class frmClientChat : BaseActivity<FormBinding>(FormBinding::inflate) {
    companion object {
        @Volatile private var active = false
        fun isActive(): Boolean = active
    }

    private val observer = Observer<PacketListClientChatMessagesResponse?> { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(binding) {
            gone(secondButton, thirdButton, sectionSix, avatarImage, emailInput, optionGroup)
            nameInput.hint = "Сообщение"
            firstButton.text = "Отправить"
            firstButton.setOnClickListener { send() }
        }
        ChatHelper.getMessagesLiveData().observeForever(observer)
    }

    override fun onResume() {
        super.onResume()
        active = true
    }

    override fun onPause() {
        active = false
        super.onPause()
    }

    override fun onDestroy() {
        ChatHelper.getMessagesLiveData().removeObserver(observer)
        super.onDestroy()
    }

    private fun show(reply: PacketListClientChatMessagesResponse?) {
        binding.label1.text = reply?.messages?.joinToString("\n") {
            (if (it.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT) "Клиент: " else "Я: ") + it.text
        } ?: ""
    }

    private fun send() {
        val text = binding.nameInput.text.toString().trim()
        val session = Session.getInstance()
        if (text.isEmpty() || session == null) return
        binding.nameInput.setText("")
        Thread { session.sendChatMessage(text) }.start()
    }
}
