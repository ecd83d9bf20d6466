/*
 * Shows a scrolling about page with a product description, a trademark notice and three underlined
 * contact links. Tapping a link builds an implicit intent from a URI and passes it to the current
 * context, which opens a dialer, a mail app or a web handler.
 */
package com.fensavex.phoneway.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

@Composable
fun AboutScreen() {
    // The context is read here because the onClick lambdas run outside composition and cannot read
    // LocalContext themselves.
    val context = LocalContext.current
    // All content sits in one item, so the lazy list scrolls it as a single block rather than
    // composing each line lazily.
    LazyColumn(Modifier.padding(16.dp)) {
        item {
            Text("Phone-Way©", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                  "Phone-Way© V5 is a hand held mobile application for remote viewing of on-board truck scales, truck mounted cranes and weigh-bridges. " +
                        "With Phone-Way you can extend the capabilities and features of the Chek-Way® on-board electronic scales, whilst retaining the functionality and features of a smart phone.",
                   textAlign = TextAlign.Justify
            )
            Spacer(Modifier.height(16.dp))
            Text(
                  "CHEK-WAY, Phone-WAY and KWIK-CHEK registered trademarks are the property of Northvale Pty. Ltd.",
                   textAlign = TextAlign.Justify
            )
            Spacer(Modifier.height(16.dp))
            Text("For more information please contact Northvale or visit our website.", textAlign = TextAlign.Justify)
            Spacer(Modifier.height(8.dp))
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            ClickableText(
                text = AnnotatedString("Telephone: +61 7 5550 0123"),
                style = LocalTextStyle.current.copy(color = Color(0xFF87CEEB), textDecoration = TextDecoration.Underline),
                onClick = {
                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+61755500123"))
                    context.startActivity(callIntent)
                }
            )
            // ACTION_SENDTO with a mailto URI resolves only to apps that send email.
            ClickableText(
                text = AnnotatedString("Email: info@northvale.example"),
                style = LocalTextStyle.current.copy(color = Color(0xFF87CEEB), textDecoration = TextDecoration.Underline),
                onClick = {
                    val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@northvale.example"))
                    context.startActivity(emailIntent)
                }
            )
            // ACTION_VIEW hands the http URI to whichever app handles web links.
            ClickableText(
                text = AnnotatedString("Website: www.northvale.example"),
                style = LocalTextStyle.current.copy(color = Color(0xFF87CEEB), textDecoration = TextDecoration.Underline),
                onClick = {
                    val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.northvale.example"))
                    context.startActivity(webIntent)
                }
            )
        }
    }
}
