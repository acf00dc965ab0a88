/*
 * Lays out the permissions rationale as a padded, start-aligned column. It shows a heading, then
 * three paragraphs covering which health data is read, that processing stays on device unless
 * exported, and how to revoke access. A full-width button comes last.
 */
package com.garverex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PermissionsRationaleContent(
    onOpenGarveRex: () -> Unit,
) {
    // spacedBy(16.dp) puts a fixed gap between the children, and the full-size column has 24.dp
    // padding on every edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // All texts are fixed English strings written in code rather than taken from resources.
        Text(
            text = "GarveRex Health Connect permissions",
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = "GarveRex reads sleep, steps, and heart rate summaries to improve local rhythm estimates, trend views, and export summaries.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = "Processing stays on device unless you choose to export data. GarveRex does not use Health Connect data for diagnosis or medical judgement.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = "You can change or revoke access at any time from Health Connect settings.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // The click goes straight to the caller's onOpenGarveRex; this composable holds no state
        // or navigation of its own.
        Button(
            onClick = onOpenGarveRex,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Open Health Connect data screen")
        }
    }
}
