/*
 * Turns cached message entities into messages for collectors. A map of message lists keyed by
 * string lives in a holder created by CacheHolderProvider, and MessagesByKey picks one key's list
 * out of each emitted map. MappedMessages and its Second and Third variants pass each list through
 * MessageMapper together with the repository's Settings and ConversationsLocalDataSource. Each
 * wrapper hands its upstream a Collector that transforms the value and forwards it downstream, so
 * the work happens only inside a, once per collection.
 */
package app.repository

import analytics.Analytics
import chat.Message
import chat.MessageEntity
import com.zoho.livechat.android.modules.conversations.data.local.ConversationsLocalDataSource
import mappers.MessageMapper
import messaging.MessageSender
import settings.Settings
import wk.c0_2
import wk.e_2
import wk.f_2
import wk.t_2

class MessageRepositoryImpl {

    /**
     * Fetched through Settings.getInstance on first access; lazy with an initializer is
     * synchronized, so one instance is kept per repository.
     */
    private val settings: Settings by lazy(SettingsProvider)

    private val conversationsLocalDataSource: ConversationsLocalDataSource by lazy(ConversationDaoProvider)

    private object SettingsProvider : () -> Settings {
        override fun invoke(): Settings = Settings.getInstance()
    }

    private object ConversationDaoProvider : () -> ConversationsLocalDataSource {
        override fun invoke(): ConversationsLocalDataSource = ConversationsLocalDataSource.getInstance()
    }

    private object ConfigProvider : () -> MessageSender {
        override fun invoke(): MessageSender = MessageSender.getInstance()
    }

    private object AnalyticsProvider : () -> Analytics {
        override fun invoke(): Analytics = Analytics.getInstance()
    }

    // Creates the state flow holding cached messages per key
    private object CacheHolderProvider : () -> t_2<HashMap<String, List<MessageEntity>>> {
        /**
         * Each call starts from a new empty map, so separate holders never share entries.
         */
        override fun invoke(): t_2<HashMap<String, List<MessageEntity>>> = c0_2.a(HashMap())
    }

    private object MessageIdSelector : (Pair<*, String>) -> CharSequence {
        /**
         * Returns the second element of the pair, whatever its first element is.
         */
        override fun invoke(it: Pair<*, String>): CharSequence = it.second
    }

    // Emits the list stored under the key, or an empty list when there is none
    class MessagesByKey(
        private val upstream: e_2<HashMap<String, List<MessageEntity>>>,
        private val flowbusKey: String
    ) : e_2<List<MessageEntity>> {
        override suspend fun a(collector: f_2<List<MessageEntity>>) {
            upstream.a(Collector(collector, flowbusKey))
        }

        class Collector(
            private val collector: f_2<List<MessageEntity>>,
            private val flowbusKey: String
        ) : f_2<HashMap<String, List<MessageEntity>>> {
            override suspend fun emit(value: HashMap<String, List<MessageEntity>>) {
                // A missing key yields an empty list, so downstream always receives a non-null
                // list; for example, a map holding only "a" sent to a collector keyed "b" produces
                // an empty list.
                val messages = value[flowbusKey] ?: emptyList()
                collector.emit(messages)
            }
        }
    }

    // Maps each emitted list of stored messages to messages
    class MappedMessages(
        private val upstream: e_2<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : e_2<List<Message>> {
        override suspend fun a(collector: f_2<List<Message>>) {
            upstream.a(Collector(collector, repository))
        }

        class Collector(
            private val clickAndRegisterResponsiveListener: f_2<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : f_2<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                // Reading repository.settings and conversationsLocalDataSource here is what first
                // triggers their lazy lookups.
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                clickAndRegisterResponsiveListener.emit(mappedMessages)
            }
        }
    }

    /**
     * Maps each list the same way as MappedMessages, through MessageMapper.toMessages with the
     * repository's settings and conversations data source.
     */
    class MappedMessagesSecond(
        private val upstream: e_2<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : e_2<List<Message>> {
        override suspend fun a(collector: f_2<List<Message>>) {
            upstream.a(Collector(collector, repository))
        }

        class Collector(
            private val clickAndRegisterResponsiveListener: f_2<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : f_2<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                clickAndRegisterResponsiveListener.emit(mappedMessages)
            }
        }
    }

    /**
     * Same entity-to-message mapping as MappedMessages and MappedMessagesSecond, and each emitted
     * list produces exactly one list downstream.
     */
    class MappedMessagesThird(
        private val upstream: e_2<List<MessageEntity>>,
        private val repository: MessageRepositoryImpl
    ) : e_2<List<Message>> {
        override suspend fun a(collector: f_2<List<Message>>) {
            upstream.a(Collector(collector, repository))
        }

        class Collector(
            private val clickAndRegisterResponsiveListener: f_2<List<Message>>,
            private val repository: MessageRepositoryImpl
        ) : f_2<List<MessageEntity>> {
            override suspend fun emit(value: List<MessageEntity>) {
                val mappedMessages = MessageMapper.toMessages(value, repository.settings, repository.conversationsLocalDataSource)
                // Emission is sequential, because the upstream emit suspends until this downstream
                // emit returns.
                clickAndRegisterResponsiveListener.emit(mappedMessages)
            }
        }
    }
}
