/*
 * Embeds an AdMob banner view in Compose. The factory builds the view once, sets the standard
 * banner size and the ad unit ID from resources, and starts loading an ad. onRelease destroys the
 * view when the composable leaves composition.
 */
package com.ralmelin.wallplayz.ads

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.ralmelin.wallplayz.R

/**
 * A 320×50 banner ad composable backed by the AdMob [AdView].
 *
 * The ad unit ID comes from `strings.xml` → `admob_banner_id`.
 */
@Composable
fun BannerAd(modifier: Modifier = Modifier) {
    AndroidView(
        factory = { ctx: Context ->
            AdView(ctx).apply {
                // Size and unit ID must both be set before loadAd below.
                setAdSize(AdSize.BANNER)
                adUnitId = ctx.getString(R.string.admob_banner_id)
                loadAd(AdRequest.Builder().build())
            }
        },
        modifier = modifier.fillMaxWidth(),
        onRelease = { it.destroy() }
    )
}
