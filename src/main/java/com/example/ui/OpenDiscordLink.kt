/*
 * Opens the clan's Discord URL through a view intent, packaged as a no-argument function.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.example.model.Clan

internal class OpenDiscordLink(
    private val context: Context,
    private val clan: Clan,
) : () -> Unit {
    override fun invoke() {
        // Any exception while starting the activity, such as no app able to handle the link, shows
        // a short toast instead of a crash.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(clan.discordUrl))
            )
        }.onFailure {
            Toast.makeText(context, "تعذر فتح الرابط", Toast.LENGTH_SHORT).show()
        }
    }
}
