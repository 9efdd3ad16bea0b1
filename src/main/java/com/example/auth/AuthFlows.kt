package com.example.auth

import com.example.R
import com.example.data.CommunityRepository
import com.example.model.StaffRole
import com.example.ui.AdminCheckTransform
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** The launcher's Firestore database, named as LauncherViewModel names it. */
internal fun launcherFirestore(): FirebaseFirestore =
    FirebaseFirestore.getInstance(GameAccountStore.context.getString(R.string.firestore_database_id))

/** The signed-in Firebase user (null when signed out), from the auth's state listener. */
fun authStateFlow(auth: FirebaseAuth): Flow<FirebaseUser?> = callbackFlow {
    val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
    auth.addAuthStateListener(listener)
    awaitClose { auth.removeAuthStateListener(listener) }
}

/**
 * Signed in, and the user's staff role by [AdminCheckTransform]'s rules: a verified bootstrap
 * owner e-mail is OWNER, an admins/{uid} document ADMIN, anyone else PLAYER.
 */
fun staffRoleFlow(user: FirebaseUser): Flow<Pair<Boolean, StaffRole>> = flow {
    AdminCheckTransform(CommunityRepository(launcherFirestore())).transform(this, user)
}

/** The user's staff role alone, as [staffRoleFlow] resolves it, given again only when it changes. */
fun cachedStaffRoleFlow(user: FirebaseUser): Flow<StaffRole> =
    staffRoleFlow(user).map { it.second }.distinctUntilChanged()
