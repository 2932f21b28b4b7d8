package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.location.CustomerGpsFix
import com.example.location.CustomerLocationManager
import com.example.location.PlaceSearchResult
import com.example.ui.components.FixedSlotContent.SelectLocationSheet as SheetTexts
import com.example.ui.theme.buddyAmber
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCardSoft
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddyDarkInk
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import kotlinx.coroutines.delay

/**
 * Location picker: a search (CustomerLocationManager.searchPlaces), or with no query the current
 * location, saved meeting spots, recent places, nearby landmarks and a form to save an address.
 * A picked place is remembered as recent before it is handed on.
 */
@Composable
fun SelectLocationBottomSheet(
    locationFix: CustomerGpsFix,
    locationManager: CustomerLocationManager,
    onDismiss: () -> Unit,
    onUseCurrentLocation: () -> Unit,
    onPlaceSelected: (PlaceSearchResult) -> Unit,
) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // null while a search runs.
    var results by remember { mutableStateOf<List<PlaceSearchResult>?>(emptyList()) }
    var nearby by remember { mutableStateOf(emptyList<PlaceSearchResult>()) }
    var saved by remember { mutableStateOf(SavedAddressStore.loadSaved(context)) }
    val recent = remember { SavedAddressStore.loadRecent(context) }
    var showSaveForm by remember { mutableStateOf(false) }
    var newAddress by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }
    val hasFix = locationFix.latitude != 0.0 || locationFix.longitude != 0.0

    LaunchedEffect(locationFix.latitude, locationFix.longitude) {
        if (hasFix) {
            nearby = runCatching { locationManager.fetchNearbyVenuesForCoordinates(locationFix.latitude, locationFix.longitude) }
                .getOrDefault(emptyList())
        }
    }
    LaunchedEffect(query) {
        if (query.isBlank()) return@LaunchedEffect
        results = null
        delay(300)
        results = runCatching {
            locationManager.searchPlaces(query.trim(), locationFix.latitude, locationFix.longitude, saved.map { it.id }.toSet())
        }.getOrDefault(emptyList())
    }
    val pick: (PlaceSearchResult) -> Unit = { place ->
        SavedAddressStore.pushRecent(context, place)
        onPlaceSelected(place)
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = buddySurfaceWhite) {
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(stringResource(R.string.search_placeholder)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = if (query.isEmpty()) null else { { IconButton(onClick = { query = "" }, content = SheetTexts.clearSearchIcon) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            val found = results
            if (query.isNotBlank()) {
                when {
                    found == null -> item { LocationSearchSkeletonRows() }
                    found.isEmpty() -> item { Text("No places found for \"${query.trim()}\"", modifier = Modifier.padding(16.dp), color = buddySlate) }
                    else -> items(found, key = { it.id }) { PlaceRow(it, onClick = pick) }
                }
                return@LazyColumn
            }
            item {
                Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onUseCurrentLocation).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.MyLocation, contentDescription = null, tint = buddyAmberDeep)
                    Spacer(Modifier.width(10.dp))
                    Text("Use current location", color = buddyCharcoal, fontWeight = FontWeight.Bold)
                }
            }
            item {
                SheetSection("Saved meeting spots") {
                    if (saved.isEmpty()) SheetTexts.noSavedSpotsText(this)
                    saved.forEach { address ->
                        PlaceRow(
                            PlaceSearchResult(address.id, address.label, address.fullAddress, "", address.latitude, address.longitude, 0.0, isFavourite = true),
                            onClick = pick,
                        )
                    }
                }
            }
            if (recent.isNotEmpty()) {
                item { SheetSection("Recent places") { recent.forEach { PlaceRow(it, onClick = pick) } } }
            }
            item {
                SheetSection("Nearby public landmarks") {
                    if (nearby.isEmpty()) SheetTexts.noNearbyLandmarksText(this)
                    nearby.forEach { PlaceRow(it, onClick = pick) }
                }
            }
            item {
                if (!showSaveForm) {
                    TextButton(onClick = { showSaveForm = true }) { Text("+ Save an address", color = buddyAmberDeep, fontWeight = FontWeight.Bold) }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(value = newAddress, onValueChange = { newAddress = it }, label = SheetTexts.addressFieldLabel, modifier = Modifier.fillMaxWidth())
                        OutlinedTextField(value = newPhone, onValueChange = { newPhone = it }, label = SheetTexts.phoneFieldLabel, modifier = Modifier.fillMaxWidth())
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(
                                onClick = {
                                    val address = newAddress.trim()
                                    val entry = SavedUserAddress("addr_${System.currentTimeMillis()}", address.substringBefore(","), address, newPhone.trim(), locationFix.latitude, locationFix.longitude)
                                    SavedAddressStore.persistSaved(context, saved + entry)
                                    saved = SavedAddressStore.loadSaved(context)
                                    showSaveForm = false
                                    newAddress = ""
                                    newPhone = ""
                                },
                                enabled = newAddress.isNotBlank(),
                                colors = ButtonDefaults.buttonColors(containerColor = buddyAmber, contentColor = buddyDarkInk),
                                content = SheetTexts.saveAddressLabel,
                            )
                            TextButton(onClick = { showSaveForm = false }, content = SheetTexts.cancelLabel)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SheetSection(title: String, content: @Composable ColumnScope.() -> Unit) = Column {
    Text(title, color = buddyCharcoal, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
    Surface(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), shape = RoundedCornerShape(16.dp), color = buddyCardSoft, border = BorderStroke(1.dp, buddyBorder)) {
        Column(content = content)
    }
}

@Composable
private fun PlaceRow(place: PlaceSearchResult, onClick: (PlaceSearchResult) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable { onClick(place) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.LocationOn, contentDescription = null, tint = buddySlate)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(place.title, color = buddyCharcoal, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            Text(place.fullAddress, color = buddySlate, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
    }
}
