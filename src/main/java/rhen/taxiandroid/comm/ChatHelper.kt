package rhen.taxiandroid.comm

import androidx.lifecycle.MutableLiveData
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse

/** The current order's chat: the last reply (live data) and the id of the last message seen. */
object ChatHelper {
    private val liveData = MutableLiveData<PacketListClientChatMessagesResponse?>()
    @Volatile private var lastMessageId: String? = null

    fun getMessagesLiveData(): MutableLiveData<PacketListClientChatMessagesResponse?> = liveData

    fun getLastMessageId(): String? = lastMessageId

    /** Messages after the last one seen (all when none seen or it is not in the reply); moves the mark. */
    fun extractNewMessages(reply: PacketListClientChatMessagesResponse): List<ClientChatMessageRecord>? {
        val list = reply.messages
        val seen = list.indexOfFirst { it.id == lastMessageId }
        if (list.isNotEmpty()) lastMessageId = list.last().id
        return list.drop(seen + 1)
    }

    /** Client messages joined by newlines, null when there are none. */
    fun buildNotificationText(messages: List<ClientChatMessageRecord>?): String? =
        messages?.filter { it.senderType == ClientChatMessageRecord.TYPE_SENDER_CLIENT }
            ?.takeIf { it.isNotEmpty() }?.joinToString("\n") { it.text }

    fun clear() {
        lastMessageId = null
        liveData.postValue(null)
    }
}
