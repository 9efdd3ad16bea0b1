package com.example.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.ui.theme.BloodRedBright
import com.example.ui.theme.BoneWhite
import com.example.ui.theme.MutedRose
import com.example.ui.theme.SurvivorGreen
import com.example.ui.theme.WarningAmber

/** Shared, capture-free composable lambdas used by the About Us tab. */
object `ComposableSingletons$AboutUsTabContentKt` {
    /**
     * The RowScope receiver means this body can only be placed in a Row-scoped slot. The icon and
     * label share the same green, and maxLines = 1 with an ellipsis keeps a long localized label
     * from wrapping onto a second line.
     */
    internal val `lambda$-2049951695`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_add),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = SurvivorGreen
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = stringResource(id = R.string.about_add_video_cta),
            color = SurvivorGreen,
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * No tint or color is set here, so both the icon and the text take the content color of
     * whatever container hosts them. This differs from the green add-video variant above.
     */
    internal val `lambda$1597197683`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_edit),
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = stringResource(id = R.string.about_edit_links_cta),
            style = MaterialTheme.typography.labelMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * The gap between icon and label comes from spacedBy(3.dp) rather than a Spacer. Adding more
     * children therefore keeps the 3 dp gap between each pair.
     */
    internal val `lambda$-716671409`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_open_in_new),
                contentDescription = stringResource(id = R.string.about_link_open),
                modifier = Modifier.size(13.dp),
                tint = BoneWhite
            )
            Text(
                text = stringResource(id = R.string.about_link_open),
                color = BoneWhite,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * copy() overrides only fontSize, so every other attribute of labelSmall still follows the
     * theme.
     */
    internal val `lambda$1429339106`: @Composable () -> Unit = {
        Text(
            text = "★ مميز",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = WarningAmber,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp)
        )
    }

    /**
     * FontWeight.Black is heavier than the Bold used by the other labels, and it replaces the
     * weight from the default text style.
     */
    internal val `lambda$-312999648`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.about_edit_links_cta),
            fontWeight = FontWeight.Black
        )
    }

    internal val `lambda$-1713586521`: @Composable () -> Unit = {
        Text(
            text = "BY NOVA & KITE",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = BloodRedBright,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.5.sp)
        )
    }

    internal val `lambda$-826035712`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_share),
            contentDescription = stringResource(id = R.string.about_link_share),
            modifier = Modifier.size(18.dp),
            tint = BloodRedBright
        )
    }

    internal val `lambda$-137772133`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_edit),
            contentDescription = "Edit",
            modifier = Modifier.size(18.dp),
            tint = BloodRedBright
        )
    }

    /**
     * The tint comes from colorScheme.error, so it follows theme changes. The share and edit icons
     * use the fixed BloodRedBright instead.
     */
    internal val `lambda$-1828128750`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_delete),
            contentDescription = "Delete",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Each of these hint bodies captures nothing. One instance can therefore be reused across
     * recompositions without being re-created.
     */
    internal val `lambda$2102173109`: @Composable () -> Unit = {
        Text(text = "رابط TikTok اختياري (https://...)")
    }

    internal val `lambda$-1789046120`: @Composable () -> Unit = {
        Text(text = "رابط Instagram (https://...)")
    }

    internal val `lambda$-2058211498`: @Composable () -> Unit = {
        Text(text = "رابط قناة YouTube (https://...)")
    }

    internal val `lambda$1967590420`: @Composable () -> Unit = {
        Text(text = "رابط الموقع اختياري (https://...)")
    }

    internal val `lambda$-1923628809`: @Composable () -> Unit = {
        Text(text = "رابط Discord (https://discord.gg/...)")
    }

    internal val `lambda$-2122230545`: @Composable () -> Unit = {
        Text(text = "نبذة عن اللعبة والفريق")
    }

    internal val `lambda$-1326249334`: @Composable () -> Unit = {
        Text(text = "وصف مختصر (اختياري)")
    }

    internal val `lambda$-841304085`: @Composable () -> Unit = {
        Text(text = "رابط الفيديو (https://...)")
    }

    internal val `lambda$1091010690`: @Composable () -> Unit = {
        Text(text = "عنوان الفيديو")
    }

    /**
     * This body is identical to the one below. Both need a RowScope receiver, so each must go into
     * a Row-scoped content slot.
     */
    internal val `lambda$-1452595259`: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.js_confirm_cancel))
    }

    internal val `lambda$365426136`: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.js_confirm_cancel))
    }

    /**
     * The 14 dp padding is applied to the Text itself, so it adds to any padding the caller
     * supplies.
     */
    internal val `lambda$-1793092588`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.about_no_videos_yet),
            modifier = Modifier.padding(14.dp),
            color = MutedRose,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
