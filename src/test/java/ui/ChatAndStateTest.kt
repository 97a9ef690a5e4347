/*
 * Drives the order state screen and the client chat through server commands and checks what they
 * show and send. Each test starts a session and puts the driver on order 501 with a state 6
 * command. It then opens the screen and polls with await until later commands show on it.
 */
package ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.comm.ChatHelper
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.protocol.PacketClientChatMessageToServer

class ChatAndStateTest : ScreenTest() {
    @Test
    fun stateScreenFollowsStateChanges() {
        startSession()
        server.command("state 6 501")
        val f = open(frmToMainForm::class.java, started(frmToMainForm::class.java))
        assertEquals("Состояние: 6, подсостояние: 6", f.binding.label1.text.toString())
        assertEquals("Заказ: ул. Ленина, 5 → вокзал, 350 руб.", f.binding.label3.text.toString())
        // State 0 carries a message instead of an order. The screen is expected to show that text
        // in label2 and empty the order line in label3.
        server.command("state 0 Заказ закрыт")
        await { f.binding.label1.text.startsWith("Состояние: 0") }
        assertEquals("Заказ закрыт", f.binding.label2.text.toString())
        assertEquals("", f.binding.label3.text.toString())
    }

    @Test
    fun chatShowsAndSendsMessages() {
        // Runs before the session starts, so the endsWith checks below see only messages from this
        // test.
        ChatHelper.clear()
        startSession()
        server.command("state 6 501")
        await { session.clientState.getOrderRecord().idx == 501 }
        val c = open(frmClientChat::class.java)
        assertTrue(frmClientChat.isActive())
        // The last word of the command's reply is taken as the new message id. orderinfoadd then
        // names it as the order's chat entry, and the open chat shows it as the client's line.
        val id = server.command("chat 501 Где вы?").substringAfterLast(' ')
        server.command("orderinfoadd 501 chat=$id")
        await { c.binding.label1.text.endsWith("Клиент: Где вы?") }
        c.binding.nameInput.setText("Подъезжаю")
        c.binding.firstButton.performClick()
        received(PacketClientChatMessageToServer::class.java) { it.orderIdx == 501 && it.text == "Подъезжаю" }
        await { c.binding.label1.text.endsWith("Я: Подъезжаю") }
    }
}
