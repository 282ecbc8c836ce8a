package com.ralmelin.wallplayz.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralmelin.wallplayz.ads.BannerAd
import com.ralmelin.wallplayz.ui.customizer.applyLiveWallpaper
import com.ralmelin.wallplayz.ui.theme.InkNavy
import com.ralmelin.wallplayz.ui.theme.brandBrush

/**
 * The catalog: a brand header, one tab per [Category], and that category's entries. The banner
 * shows at the bottom only once [adsLoaded] is true.
 */
@Composable
fun HomeScreen(adsLoaded: Boolean, onOpenSettings: () -> Unit) {
    val context = LocalContext.current
    var category by rememberSaveable { mutableStateOf(Category.WALLPAPERS) }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The gradient runs under the status bar; the content sits below it.
        Row(
            Modifier
                .fillMaxWidth()
                .background(brandBrush())
                .statusBarsPadding()
                .padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "WallPlayz",
                style = MaterialTheme.typography.headlineMedium,
                color = InkNavy,
                modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Filled.Settings, contentDescription = "Settings", tint = InkNavy)
            }
        }

        TabRow(selectedTabIndex = category.ordinal) {
            Category.entries.forEach { c ->
                Tab(selected = c == category, onClick = { category = c }, text = { Text(c.title) })
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(Catalog.filter { it.category == category }, key = { it.name }) { entry ->
                EntryCard(
                    entry = entry,
                    onOpen = { context.startActivity(entry.customizerIntent(context)) },
                    onSet = { applyLiveWallpaper(context, entry.service) }
                )
            }
        }

        if (adsLoaded) {
            BannerAd(Modifier.navigationBarsPadding())
        } else {
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/** One catalog card: tapping it opens the customizer, "Set" applies the wallpaper directly. */
@Composable
private fun EntryCard(entry: CatalogEntry, onOpen: () -> Unit, onSet: () -> Unit) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(entry.thumb),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
            )
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)
            ) {
                Text(entry.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    entry.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            TextButton(onClick = onSet) { Text("Set") }
        }
    }
}
