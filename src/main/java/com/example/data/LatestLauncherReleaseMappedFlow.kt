/*
 * Wraps a document-snapshot flow so that collecting it yields LauncherRelease values, giving each
 * collect call its own LatestLauncherReleaseCollector around the caller's collector.
 */
package com.example.data

import com.example.model.LauncherRelease
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LatestLauncherReleaseMappedFlow(
    private val source: Flow<DocumentSnapshot>,
) : Flow<LauncherRelease?> {
    override suspend fun collect(collector: FlowCollector<LauncherRelease?>) {
        source.collect(LatestLauncherReleaseCollector(collector))
    }
}
