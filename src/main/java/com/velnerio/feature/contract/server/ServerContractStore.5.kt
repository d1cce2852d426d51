package com.velnerio.feature.contract.server

import com.velnerio.core.server.ServerClient
import com.velnerio.feature.contract.data.ContractStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ServerContractStore(
    private val server: ServerClient,
    private val outbox: ContractOutbox,
) : ContractStore {

    private val writeMutex = Mutex()
    private val entries = MutableStateFlow<List<Entry>?>(null)

    // Отправляет на сервер ожидающие записи без ошибки в обратном порядке; при Retry проход
    // прекращается, отклонённая запись помечается ошибкой и кладётся в outbox.
    // Возвращает число записей, которые всё ещё ожидают отправки.
    override suspend fun flushPending(): Int {
        ensureOutbox()
        writeMutex.withLock {
            val pending = (entries.value ?: emptyList())
                .filter { it.pending && it.failMessage == null }
                .reversed()
            for (entry in pending) {
                when (val r = send(entry)) {
                    SendResult.Sent -> Unit
                    // Ends the whole pass, so this entry and all later ones stay pending for the
                    // next flush.
                    SendResult.Retry -> break
                    is SendResult.Refused -> {
                        val failed = entry.copy(failMessage = r.error.message)
                        replace(failed)
                        // Without a signed-in user, the refused entry stays marked failed in the
                        // list but never reaches the outbox.
                        val userId = server.user.value?.id ?: continue
                        // Ошибка записи в outbox не прерывает проход.
                        runCatching { outbox.put(failed.toOutbox(userId)) }
                    }
                }
            }
            // Counts every pending entry, including ones just marked failed, because the copy
            // keeps their pending flag.
            return (entries.value ?: emptyList()).count { it.pending }
        }
    }
}
