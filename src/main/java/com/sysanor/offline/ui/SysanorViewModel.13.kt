package com.sysanor.offline.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sysanor.offline.R
import com.sysanor.offline.core.AndroidStringResolver
import com.sysanor.offline.core.AppContainer
import com.sysanor.offline.link.NearbyBattleAction
import com.sysanor.offline.link.NearbyBattleLink
import java.security.SecureRandom
import kotlin.math.max
import kotlin.random.Random
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class SysanorViewModel private constructor(
    private val strings: AndroidStringResolver,
    private val nearbyBattleLink: NearbyBattleLink
) : ViewModel() {

    /**
     * nextInt's upper bound is exclusive, so the code is always six digits, from 100000 to 999998.
     */
    private val _ui = MutableStateFlow(
        SysanorUiState(
            nearbyAccessCode = "DV-${SecureRandom().asKotlinRandom().nextInt(100000, 999999)}"
        )
    )

    private var nearbyOutcomeApplied = false

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This throws if the factory is used without the application in its creation
                // extras.
                val application = checkNotNull(this[APPLICATION_KEY])
                SysanorViewModel(
                    strings = AndroidStringResolver(application),
                    nearbyBattleLink = NearbyBattleLink(application)
                )
            }
        }
    }

    fun rejectNearbyBattleConnection() {
        // This does nothing when no authentication request is pending.
        val request = _ui.value.nearbyAuthentication ?: return
        nearbyBattleLink.rejectConnection(request.endpointId)
        _ui.value = _ui.value.copy(
            nearbyAuthentication = null,
            nearbyConnecting = false,
            nearbyStatus = strings.get(R.string.vm_nearby_connection_rejected)
        )
    }

    fun submitNearbyBattleAction(actionName: String) {
        val action = NearbyBattleAction.fromWire(actionName)
        if (action == null) {
            _ui.value = _ui.value.copy(
                nearbyStatus = strings.get(R.string.vm_nearby_unknown_action)
            )
            return
        }
        nearbyBattleLink.submitAction(action)
    }

    fun stopNearbyBattle() {
        nearbyBattleLink.stop()
        // Clears the flag so the next nearby battle can apply its outcome again.
        nearbyOutcomeApplied = false
    }

    fun runLocalLinkBattle(opponentCode: String) {
        val raw = opponentCode.trim()
        // Sleep and death are checked before the code is checked, so a blank code still reports
        // the partner's state first.
        if (_ui.value.partner.isAsleep || _ui.value.partner.isDead) {
            _ui.value = _ui.value.copy(
                statusMessage = strings.get(R.string.vm_wake_before_battling)
            )
            return
        }
        if (raw.isBlank()) {
            _ui.value = _ui.value.copy(
                statusMessage = strings.get(R.string.vm_local_enter_opponent_code)
            )
            return
        }

        viewModelScope.launch {
            val opponent = decodeLocalLinkCode(raw)
            if (opponent == null) {
                _ui.value = _ui.value.copy(
                    statusMessage = strings.get(R.string.vm_local_invalid_code)
                )
                return@launch
            }

            val own = buildLocalBattleSnapshot(_ui.value.partner)
            val ownPower = localLinkPower(
                offense = own.offense,
                defense = own.defense,
                speed = own.speed,
                brains = own.brains,
                hp = own.hp,
                mp = own.mp
            )
            val oppPower = localLinkPower(
                offense = opponent.offense,
                defense = opponent.defense,
                speed = opponent.speed,
                brains = opponent.brains,
                hp = opponent.hp,
                mp = opponent.mp
            )
            // Chance is own share of the combined power, e.g. own 30 and opponent 10 give 0.75.
            // The max(1.0, ...) stops a division by zero when both powers are 0, which makes the
            // chance 0.
            val winChance = ownPower.toDouble() / max(1.0, ownPower.toDouble() + oppPower.toDouble())
            // The seed mixes the clock with both powers and is cut down to an Int, so the same
            // pair of codes can end differently on each run.
            val rng = Random((System.currentTimeMillis() xor ownPower.toLong() xor (oppPower.toLong() shl 1)).toInt())
            // Using <= means a chance of 1.0 always wins, because nextDouble() stays below 1.
            val won = rng.nextDouble() <= winChance
            // Losing costs more than winning. With oppPower 40, a win gives hpDelta 8 + 4 = 12 and
            // a loss gives 18 + 12 = 30.
            val hpDelta = if (won) (8 + (oppPower % 18)) else (18 + (oppPower % 28))
            val mpDelta = if (won) (6 + (oppPower % 14)) else (12 + (oppPower % 20))

            val message = applyPeerBattleOutcome(
                opponent.speciesSlug,
                won,
                hpDelta,
                mpDelta,
                "local_code"
            )
            _ui.value = _ui.value.copy(statusMessage = message)
            pushLog(strings.get(R.string.vm_local_battle_log, message))
        }
    }

    fun useInventoryItem(itemSlug: String) {
        // The slug is trimmed and lowercased before any lookup, and a blank result does nothing.
        val slug = itemSlug.trim().lowercase()
        if (slug.isBlank()) return

        viewModelScope.launch {
            val accountId = _ui.value.activeAccountId.trim()
            if (accountId.isBlank()) {
                _ui.value = _ui.value.copy(
                    onlineError = strings.get(R.string.vm_pair_before_inventory)
                )
                return@launch
            }

            val item = AppContainer.assetSyncCoordinator.inventoryItem(accountId, slug)
            if (item == null || item.quantity <= 0) {
                _ui.value = _ui.value.copy(
                    onlineError = strings.get(R.string.vm_inventory_unavailable)
                )
                return@launch
            }

            // Only one food consumption may be pending at a time.
            if (item.category.equals("food", true) && _ui.value.pendingConsumption != null) {
                // This check runs before consumeInventoryItem, so a rejected food use keeps its
                // quantity and shows no error.
                return@launch
            }

            // One unit is taken before the effect is applied. If this fails, the partner is not
            // changed or saved.
            val consumed = AppContainer.assetSyncCoordinator.consumeInventoryItem(accountId, slug, 1)
            if (!consumed) {
                _ui.value = _ui.value.copy(
                    onlineError = strings.get(R.string.vm_inventory_consume_failed)
                )
                return@launch
            }

            val current = _ui.value.partner
            val next = applyInventoryItemEffect(current, item)
            AppContainer.partnerRepository.save(next)
            appendAction(
                type = "inventory.use",
                payload = mapOf(
                    "item_slug" to item.itemSlug,
                    "item_name" to item.name,
                    "item_category" to item.category,
                    "partner_id" to next.id,
                    "hunger" to next.hunger,
                    "energy" to next.energy,
                    "virus" to next.virus,
                    "hp" to next.hp,
                    "mp" to next.mp
                )
            )

            val itemName = item.name.ifBlank { item.itemSlug }
            pushLog(strings.get(R.string.vm_used_item, itemName))

            if (item.category.equals("food", true)) {
                // A malformed or empty payload gives null here, so the sprite path and hash fall
                // back to empty strings.
                val raw = runCatching { JSONObject(item.rawPayloadJson) }.getOrNull()
                val consumptionName = item.name
                    .ifBlank { item.itemSlug }
                val spritePath = raw?.optString("sprite_path", "").orEmpty()
                val spriteSha = raw?.optString("sprite_sha256", "").orEmpty()

                // Queue the consumed item so the UI can show it being eaten.
                queueConsumption(
                    itemSlug = item.itemSlug,
                    itemName = consumptionName,
                    category = item.category,
                    spriteRelativePath = spritePath,
                    spriteSha256 = spriteSha
                )

                // Play the partner's eating animation.
                playSpriteAnimation(animation = "eat", durationMs = 2_500L)
            }

            refreshSyncMeta(accountId)
        }
    }

    fun acknowledgeConsumption(nonce: Long) {
        val pending = _ui.value.pendingConsumption ?: return
        // Only the matching nonce clears the entry, so a late acknowledgment of an earlier item
        // cannot dismiss a newer pending one.
        if (pending.nonce == nonce) {
            _ui.value = _ui.value.copy(
                pendingConsumption = null
            )
        }
    }

}
