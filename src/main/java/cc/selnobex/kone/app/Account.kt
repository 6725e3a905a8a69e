package cc.selnobex.kone.app

import cc.selnobex.kone.console.ClaimLink
import cc.selnobex.kone.console.ConsoleApi
import cc.selnobex.kone.console.ConsoleEndpoint
import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.console.ConsoleFailure
import kotlinx.serialization.json.JsonObject

/**
 * This device's binding to a console server, and the calls that keep it current.
 */
class Account(
    private val store: BindingStore,
    private val deviceName: String,
    private val api: (ConsoleEndpoint) -> ConsoleApi = { ConsoleApi(it) },
    private val accepts: (JsonObject) -> Boolean = { true },
) {
    // Read without the lock by sync, select and callers, so each read sees the latest binding.
    @Volatile
    var binding: Binding? = store.load()
        private set

    /** Redeems a claim link and binds this copy of Kone to its server. */
    fun claim(link: ClaimLink): Sync {
        val client = api(link.endpoint)
        val claimed = client.claim(link.code, deviceName)
        val next = Binding(
            server = link.endpoint.base,
            deviceId = claimed.deviceId,
            deviceName = deviceName,
            credential = claimed.credential,
        )
        // The credential is saved before the first sync.
        store.save(next)
        binding = next
        return sync()
    }

    /**
     * Brings a bound copy up to what the server now says.
     */
    fun sync(): Sync {
        // With no binding there is nothing to sync, which callers see as Revoked.
        val current = binding ?: return Sync.Revoked
        val endpoint = ConsoleEndpoint.parse(current.server) ?: run {
            // A server address that no longer parses can never be reached again,
            // so let go of the binding.
            forget()
            return Sync.Revoked
        }
        val client = api(endpoint)

        val fetched = try {
            client.config(current.credential)
        } catch (e: ConsoleException) {
            return when (e.failure) {
                ConsoleFailure.Revoked -> {
                    // Only a revoked credential clears the stored binding; every other failure
                    // keeps it so a later sync can retry.
                    forget()
                    Sync.Revoked
                }
                ConsoleFailure.Refused -> Sync.Refused
                ConsoleFailure.Waiting -> Sync.Waiting
                ConsoleFailure.Offline -> Sync.Offline
                else -> Sync.Failed
            }
        }

        // Nothing has changed since this copy last synced, and there is something on
        // disk to stand on. Only the policy's expiry may still have moved.
        if (fetched.revision == current.revision && current.source != null) {
            if (fetched.policy.expiresAt != current.expiresAt) {
                // An expiry-only change is saved without any ack, since the revision is the same.
                remember(current) { it.copy(expiresAt = fetched.policy.expiresAt) }
            }
            return Sync.Unchanged
        }

        // Receipt is reported before anything is judged, applied to, or rejected.
        runCatching { client.ack(current.credential, fetched.revision, "received") }

        // The config is validated only when it changed or nothing is installed yet.
        val mustAccept =
            fetched.configRevision != current.configRevision || current.source == null
        if (mustAccept) {
            // An accepts check that throws counts as a rejection.
            val accepted = runCatching { accepts(fetched.config) }.getOrDefault(false)
            if (!accepted) {
                runCatching {
                    client.ack(current.credential, fetched.revision, "failed", "config_invalid")
                }
                return Sync.Failed
            }
        }

        // sync runs without the lock, so a claim or forget may have replaced the binding since
        // current was read; remember checks this again under the lock.
        val persisted = remember(current) {
            it.copy(
                revision = fetched.revision,
                configRevision = fetched.configRevision,
                configName = fetched.configName,
                source = fetched.config,
                expiresAt = fetched.policy.expiresAt,
            )
        }
        // The binding now belongs to someone else, so nothing was saved and "applied" is not
        // reported.
        if (!persisted) return Sync.Unchanged
        runCatching { client.ack(current.credential, fetched.revision, "applied") }
        return Sync.Updated
    }

    /** Persists the selected tag. */
    @Synchronized
    fun select(tag: String) {
        val current = binding ?: return
        // Reselecting the same tag skips the disk write.
        if (current.selected == tag) return
        val next = current.copy(selected = tag)
        store.save(next)
        binding = next
    }

    /**
     * Writes [update] against the live binding, but only if it still belongs to the
     * same server, device and credential as [expected].
     */
    private fun remember(expected: Binding, update: (Binding) -> Binding): Boolean =
        synchronized(this) {
            val current = binding ?: return false
            if (current.server != expected.server ||
                current.deviceId != expected.deviceId ||
                current.credential != expected.credential
            ) {
                return false
            }
            // The update is applied to the live binding, not to expected, so fields changed
            // meanwhile, such as selected, are kept.
            val next = update(current)
            store.save(next)
            binding = next
            true
        }

    @Synchronized
    private fun forget() {
        store.clear()
        binding = null
    }
}
