/*
 * Shared LCD-style drawing for the partner screen and menus, plus helpers that read synced asset
 * files. syncedAssetFile resolves a relative path through AssetPathPolicy under the sync asset
 * directory. rememberSyncedBitmap and prepareSyncedAudio build on it and return null on any miss,
 * so callers draw placeholders or play tones. AnimatedPartnerViewport picks sprite frames from
 * partner state, steps through them in a coroutine, and overlays the emotion symbol, waste markers
 * and the lights-off dimming. The smaller composables draw the indicator lights, menu icons and a
 * food fallback shape.
 */
package com.sysanor.offline.ui.components

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysanor.offline.R
import com.sysanor.offline.sync.AssetPathPolicy
import com.sysanor.offline.sync.AssetSyncCoordinator
import com.sysanor.offline.ui.PartnerEmotionMotion
import com.sysanor.offline.ui.PartnerEmotionResolver
import com.sysanor.offline.ui.PartnerSpriteSelector
import com.sysanor.offline.ui.SysanorPalette
import com.sysanor.offline.ui.SysanorUiState
import kotlinx.coroutines.delay
import java.io.File

/** LCD screen colours shared by the partner view, the feeding box and the ceremony. */
val vpetLcdBackground = Color(0xFFB7C3A0)
val vpetLcdInk = Color(0xFF27301F)

/** A synced file under filesDir/sysanor-assets, or null when it is missing or unreadable. */
internal fun syncedAssetFile(filesDir: File, relativePath: String): File? =
    runCatching { AssetPathPolicy.resolve(File(filesDir, AssetSyncCoordinator.ASSET_BASE_DIR), relativePath) }
        .getOrNull()?.takeIf { it.isFile }

/** Decodes a synced sprite file once per path and snapshot; null shows the caller's placeholder. */
@Composable
internal fun rememberSyncedBitmap(relativePath: String?, snapshotId: String? = null): ImageBitmap? {
    val filesDir = LocalContext.current.filesDir
    // The cache key is only path and snapshot, so a new snapshot id forces a fresh decode of the
    // same path.
    return remember(relativePath, snapshotId) {
        // Null or blank paths, missing files and files that fail to decode all give null.
        relativePath?.takeIf { it.isNotBlank() }?.let { path ->
            syncedAssetFile(filesDir, path)?.let { file -> BitmapFactory.decodeFile(file.path)?.asImageBitmap() }
        }
    }
}

/** A prepared player for a synced sound file, or null so the caller falls back to a tone. */
internal fun prepareSyncedAudio(filesDir: File, relativePath: String): MediaPlayer? {
    val file = syncedAssetFile(filesDir, relativePath) ?: return null
    // The player exists before the runCatching so it can be released if setDataSource or prepare
    // throws; on success the caller owns it and must release it.
    val player = MediaPlayer()
    return runCatching { player.setDataSource(file.path); player.prepare(); player }
        .onFailure { player.release() }
        .getOrNull()
}

/**
 * The partner on the LCD: the selected sprite frames cycled by their durations, the emotion
 * symbol, waste markers, and a dim layer while the lights are off. Without synced frames a solid
 * placeholder shape stands in.
 */
@Composable
fun AnimatedPartnerViewport(ui: SysanorUiState, palette: SysanorPalette, modifier: Modifier) {
    val partner = ui.partner
    // Selection reruns only when one of these inputs changes; a new list then restarts the frame
    // loop below.
    val frames = remember(ui.partnerSpriteFrames, partner.isAsleep, partner.isDead, partner.sick, partner.hp, partner.happiness, ui.transientSpriteAnimation) {
        PartnerSpriteSelector.select(ui.partnerSpriteFrames, partner.isAsleep, partner.isDead, partner.sick, partner.hp, partner.happiness, preferredAnimation = ui.transientSpriteAnimation)
    }
    // The index resets to 0 when the frames or the animation nonce change, so replaying the same
    // transient animation starts from its first frame.
    val frameIndex = remember(frames, ui.transientSpriteAnimationNonce) { mutableIntStateOf(0) }
    // A single frame never loops. Each frame waits at least 60 ms. A non-looping list stops on its
    // last frame, and a looping one wraps, so 3 frames go 0, 1, 2, 0.
    LaunchedEffect(frames, ui.transientSpriteAnimationNonce) {
        while (frames.size > 1) {
            // coerceIn guards against an index left past the end of a shorter list.
            val frame = frames[frameIndex.intValue.coerceIn(0, frames.lastIndex)]
            delay(frame.durationMs.coerceAtLeast(60L))
            if (frameIndex.intValue == frames.lastIndex && !frame.isLooping) break
            frameIndex.intValue = (frameIndex.intValue + 1) % frames.size
        }
    }
    // A missing path or a failed decode leaves bitmap null, which shows the placeholder box.
    val bitmap = rememberSyncedBitmap(frames.getOrNull(frameIndex.intValue)?.relativePath)
    // A win counts only when lastEncounter exists and its victory is true.
    val emotion = PartnerEmotionResolver.resolve(partner, ui.transientSpriteAnimation, wonLastEncounter = ui.lastEncounter?.victory == true)
    // The symbol moves once each time the emotion changes.
    val motion = remember(emotion) { Animatable(0f) }
    // Runs 0 to 1 over 900 ms; a new emotion gets a new Animatable, so it starts again from 0.
    LaunchedEffect(emotion) { motion.animateTo(1f, tween(900, easing = LinearEasing)) }
    val description = stringResource(R.string.runtime_partner_sprite_description, humanizeSpeciesSlug(partner.speciesSlug))
    Box(modifier.background(vpetLcdBackground), contentAlignment = Alignment.Center) {
        // The sprite fills 62% of the box, and its semantics are replaced by the single
        // description.
        val spriteModifier = Modifier.fillMaxSize(.62f).clearAndSetSemantics { contentDescription = description }
        if (bitmap != null) {
            Image(bitmap, description, spriteModifier, contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
        } else {
            // The placeholder is an inked rounded box inset 18 dp.
            Box(spriteModifier.padding(18.dp).background(vpetLcdInk, RoundedCornerShape(40)))
        }
        Text(
            emotion.symbol,
            Modifier.align(Alignment.TopEnd).padding(10.dp).graphicsLayer {
                // FLOAT, DRIFT and DROP rise by up to 10 px; POP and PULSE scale from 0.85 to
                // 1.15; every other motion swings from -15 to +15 degrees.
                when (emotion.motion) {
                    PartnerEmotionMotion.FLOAT, PartnerEmotionMotion.DRIFT, PartnerEmotionMotion.DROP -> translationY = -10f * motion.value
                    PartnerEmotionMotion.POP, PartnerEmotionMotion.PULSE -> { scaleX = .85f + .3f * motion.value; scaleY = scaleX }
                    else -> rotationZ = 30f * motion.value - 15f
                }
            },
            fontSize = 22.sp,
        )
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // At most four markers are shown, and a negative count shows none.
            repeat(partner.wasteCount.coerceIn(0, 4)) { Canvas(Modifier.size(18.dp), onDraw = VpetWasteMarkerDraw) }
        }
        // The dimming layer is drawn last, so it covers the sprite, the symbol and the markers.
        if (!partner.lightsOn) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .55f)))
    }
}

/** A row of three small lights, the first selectedCount of them lit. */
@Composable
fun ModalIndicatorLights(palette: SysanorPalette, selectedCount: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // There are always three lights: selectedCount 0 or less lights none, and 3 or more lights
        // all.
        repeat(3) { index ->
            val lit = index < selectedCount
            Box(Modifier.size(8.dp).background(if (lit) palette.buttonTop else palette.onBody.copy(alpha = .2f), CircleShape).border(1.dp, palette.onBody.copy(alpha = .4f), CircleShape))
        }
    }
}

/** A menu icon in a tinted frame: the synced images/Menu/<icon>.png, else the icon name's initials. */
@Composable
fun VpetMenuIcon(icon: String, snapshotId: String?, contentDescription: String, tint: Color, modifier: Modifier) {
    // snapshotId in the cache key makes a new sync reload the icon.
    val bitmap = rememberSyncedBitmap("images/Menu/$icon.png", snapshotId)
    // Only the frame carries the accessibility description; the image inside has none.
    Box(
        modifier.border(2.dp, tint, RoundedCornerShape(6.dp)).clearAndSetSemantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, null, Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit, filterQuality = FilterQuality.None)
        } else {
            // The fallback shows the first two characters of icon in upper case, so "feed" shows
            // "FE".
            Text(icon.take(2).uppercase(), color = tint, fontSize = 11.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** A solid meat-on-the-bone shape for food without a synced sprite. */
@Composable
fun FoodFallbackSprite(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // Drawing uses a 6×6 grid scaled to the shorter side. On a 60 px canvas unit is 10 px, so
        // the circle has radius 20 at (25, 25) and the bar spans 35–55 across by 35–45 down.
        val unit = size.minDimension / 6f
        drawCircle(color, radius = unit * 2f, center = Offset(unit * 2.5f, unit * 2.5f))
        drawRect(color, topLeft = Offset(unit * 3.5f, unit * 3.5f), size = Size(unit * 2f, unit))
    }
}
