package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.WarningAmber

/**
 * A top-level value is one shared lambda instance rather than one rebuilt on every recomposition.
 * Screen readers announce the description because the icon stands alone.
 */
val blockIconLambda: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_block), contentDescription = "حظر اللاعب", modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

val deleteIconLambda: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_delete),
        contentDescription = "حذف سجل الحظر",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

val kickReasonLabel: @Composable () -> Unit = { Text("سبب الطرد (Kick)") }

val kickPlayerNameLabel: @Composable () -> Unit = { Text("اسم اللاعب للطرد") }

val kickIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_logout),
        contentDescription = "طرد اللاعب",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.secondary
    )
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
 * directly as button content.
 */
val kickPlayerButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_kick_player))
}

/**
 * The icon has no contentDescription because the Text beside it already names the action, so
 * screen readers don't announce it twice.
 */
val kickAllButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_all))
}

val kickGameButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_game))
}

val kickLauncherButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.error)
    Spacer(modifier = Modifier.width(4.dp))
    Text(stringResource(R.string.admin_kick_launcher))
}

/**
 * Tinted warningAmber rather than the error color used by the block and delete icons.
 */
val reconnectIcon: @Composable () -> Unit = {
    Icon(
        painterResource(id = R.drawable.ic_refresh), contentDescription = "إعادة اتصال", modifier = Modifier.size(18.dp),
        tint = WarningAmber
    )
}
