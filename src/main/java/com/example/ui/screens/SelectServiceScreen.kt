package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.data.model.HeyBuddyCatalog
import com.example.data.model.ServiceCategory
import com.example.ui.components.BuddyTopBar
import com.example.ui.components.ClaymorphicService3DIcon
import com.example.ui.components.bouncyClickable
import com.example.ui.theme.buddyAmberDeep
import com.example.ui.theme.buddyBorder
import com.example.ui.theme.buddyCharcoal
import com.example.ui.theme.buddySlate
import com.example.ui.theme.buddySurfaceWhite
import com.example.ui.theme.buddyWarmIvory

/** All catalogue services, two per row; coming-soon ones carry their badge and are not opened. */
@Composable
fun SelectServiceScreen(
    onBackClick: () -> Unit,
    onServiceSelected: (ServiceCategory) -> Unit,
) {
    val pickedService = remember { mutableStateOf<ServiceCategory?>(null) }
    val rows: List<Any> = remember { HeyBuddyCatalog.services.chunked(2) }
    val rowContent = remember { SelectServiceItemContent(rows, pickedService) }
    Surface(modifier = Modifier.fillMaxSize(), color = buddyWarmIvory) {
        Column {
            BuddyTopBar(title = stringResource(R.string.select_service_title), onBackClick = onBackClick)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                items(
                    count = rows.size,
                    key = SelectServiceItemKey({ (it as List<*>).joinToString { s -> (s as ServiceCategory).id } }, rows),
                    contentType = SelectServiceItemContentType(SelectServiceNullContentType, rows),
                    itemContent = { rowContent(this, it) },
                )
            }
        }
    }
    PickedServiceEffect(pickedService, onServiceSelected)
}

/** A tapped service card: a bookable one is handed on at once, a coming-soon one gets a notice. */
@Composable
internal fun PickedServiceEffect(picked: MutableState<ServiceCategory?>, onServiceSelected: (ServiceCategory) -> Unit) {
    val service = picked.value ?: return
    if (!service.isComingSoon) {
        LaunchedEffect(service) {
            picked.value = null
            onServiceSelected(service)
        }
        return
    }
    AlertDialog(
        onDismissRequest = { picked.value = null },
        confirmButton = { TextButton(onClick = { picked.value = null }) { Text("OK", color = buddyAmberDeep) } },
        title = { Text(service.title) },
        text = { Text("${service.badgeText}: ${service.subtitle}") },
    )
}

@Composable
internal fun FlagshipServiceGridCard(service: ServiceCategory, onClick: () -> Unit, modifier: Modifier) {
    Surface(
        modifier = modifier.bouncyClickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = buddySurfaceWhite,
        border = BorderStroke(1.dp, if (service.isComingSoon) buddyBorder else Color(service.accentHex)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ClaymorphicService3DIcon(serviceId = service.id, iconSize = 56.dp)
            Text(service.title, color = buddyCharcoal, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Text(service.subtitle, color = buddySlate, style = MaterialTheme.typography.bodySmall, maxLines = 3)
            Text(
                text = if (service.isComingSoon) service.badgeText else "${service.badgeText} · ₹${service.recommendedHourlyRate}/hr",
                color = if (service.isComingSoon) buddySlate else buddyAmberDeep,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
            )
        }
    }
}
