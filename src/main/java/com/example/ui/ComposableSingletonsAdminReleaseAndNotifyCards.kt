package com.example.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.warningAmber

// Cached composable lambdas shared by the admin release and notification cards.
object `ComposableSingletons$AdminReleaseAndNotifyCardsKt` {

    /**
     * Every entry here is built once, when the object loads, and reused on every recomposition.
     * That is sound only because no lambda captures changing state, which is also why the second
     * argument is false. The first argument is the group key, so each key must stay unique within
     * this object. This close icon has no text beside it, so "Remove selected APK" is the only
     * label screen readers get.
     */
    @JvmField
    val `lambda$1961869385`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            1961869385,
            false,
            @Composable { ->
                Icon(
                    painterResource(R.drawable.ic_close),
                    contentDescription = "Remove selected APK",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        )

    /**
     * The labels from here through the notification fields are fixed Arabic text rather than
     * string resources, so they do not follow the device locale.
     */
    @JvmField
    val `_lambda$_990477992`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            -990477992,
            false,
            @Composable { -> androidx.compose.material3.Text("رقم الإصدار") }
        )

    @JvmField
    val `lambda$188063105`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            188063105,
            false,
            @Composable { -> androidx.compose.material3.Text("اسم الإصدار (v1.2)") }
        )

    @JvmField
    val `_lambda$_1502303597`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            -1502303597,
            false,
            @Composable { -> androidx.compose.material3.Text("عنوان التحديث") }
        )

    @JvmField
    val `_lambda$_552198980`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            -552198980,
            false,
            @Composable { -> androidx.compose.material3.Text("ما الجديد في هذا التحديث؟") }
        )

    @JvmField
    val `_lambda$_1016810608`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            -1016810608,
            false,
            @Composable { ->
                Text(
                    text = "يجب أن يبدأ الرابط بـ https://",
                    color = MaterialTheme.colorScheme.error,
                )
            }
        )

    @JvmField
    val `_lambda$_2007019752`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            -2007019752,
            false,
            @Composable { ->
                androidx.compose.material3.Text(
                    "أو الصق رابط تحميل APK مباشر (https://…)"
                )
            }
        )

    /**
     * The icon has no content description because the text next to it in the same row already
     * names the action.
     */
    @JvmField
    val `_lambda$_462011991`: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(
            -462011991,
            false,
            @Composable { _: RowScope ->
                Icon(
                    painterResource(R.drawable.ic_notifications),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = warningAmber,
                )
                // The 6.dp gap goes with the 18.dp icon; the 16.dp icons in the edit and delete
                // rows use 4.dp.
                Spacer(Modifier.width(6.dp))
                androidx.compose.material3.Text(
                    text = stringResource(R.string.admin_renotify_release_cta),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        )

    /**
     * The edit and delete rows share icon size, spacing and label style, and differ only in icon,
     * text and colour (secondary here, error for delete). Change them together to keep them
     * aligned.
     */
    @JvmField
    val `lambda$230747461`: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(
            230747461,
            false,
            @Composable { _: RowScope ->
                Icon(
                    painterResource(R.drawable.ic_edit),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "تعديل الحالي",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        )

    @JvmField
    val `lambda$1465016366`: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(
            1465016366,
            false,
            @Composable { _: RowScope ->
                Icon(
                    painterResource(R.drawable.ic_delete),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "حذف التحديث",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        )

    @JvmField
    val `lambda$631233708`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            631233708,
            false,
            @Composable { -> androidx.compose.material3.Text("عنوان الإشعار") }
        )

    @JvmField
    val `lambda$1087447573`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            1087447573,
            false,
            @Composable { -> androidx.compose.material3.Text("نص الإشعار") }
        )

    /**
     * Unlike the re-notify row, neither icon nor label sets a tint or style, so both take the
     * defaults of their surroundings.
     */
    @JvmField
    val `_lambda$_1557328618`: Function3<RowScope, Composer, Int, Any?> =
        composableLambdaInstance(
            -1557328618,
            false,
            @Composable { _: RowScope ->
                Icon(
                    painterResource(R.drawable.ic_notifications),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(6.dp))
                androidx.compose.material3.Text(
                    text = stringResource(R.string.admin_broadcast_cta)
                )
            }
        )

    /**
     * This icon stands alone, so its content description is its only accessible label; the error
     * tint matches the delete row.
     */
    @JvmField
    val `lambda$1560391676`: Function2<Composer, Int, Any?> =
        composableLambdaInstance(
            1560391676,
            false,
            @Composable { ->
                Icon(
                    painterResource(R.drawable.ic_delete),
                    contentDescription = "Delete notification",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        )
    /**
     * Each getter returns the same cached instance every time, so the lambda a caller passes keeps
     * its identity across recompositions.
     */
    fun `getLambda$1961869385$app`(): Function2<Composer, Int, Any?> = `lambda$1961869385`

    fun `getLambda$_990477992$app`(): Function2<Composer, Int, Any?> = `_lambda$_990477992`

    fun `getLambda$188063105$app`(): Function2<Composer, Int, Any?> = `lambda$188063105`

    fun `getLambda$_1502303597$app`(): Function2<Composer, Int, Any?> = `_lambda$_1502303597`

    fun `getLambda$_552198980$app`(): Function2<Composer, Int, Any?> = `_lambda$_552198980`

    fun `getLambda$_1016810608$app`(): Function2<Composer, Int, Any?> = `_lambda$_1016810608`

    fun `getLambda$_2007019752$app`(): Function2<Composer, Int, Any?> = `_lambda$_2007019752`

    fun `getLambda$_462011991$app`(): Function3<RowScope, Composer, Int, Any?> = `_lambda$_462011991`

    fun `getLambda$230747461$app`(): Function3<RowScope, Composer, Int, Any?> = `lambda$230747461`

    fun `getLambda$1465016366$app`(): Function3<RowScope, Composer, Int, Any?> = `lambda$1465016366`

    fun `getLambda$631233708$app`(): Function2<Composer, Int, Any?> = `lambda$631233708`

    fun `getLambda$1087447573$app`(): Function2<Composer, Int, Any?> = `lambda$1087447573`

    fun `getLambda$_1557328618$app`(): Function3<RowScope, Composer, Int, Any?> = `_lambda$_1557328618`

    fun `getLambda$1560391676$app`(): Function2<Composer, Int, Any?> = `lambda$1560391676`
}
