/*
 * Pins the StaffRole rank table: the five permission flags each rank reports, which roles the
 * owner may hand out, how raw role text is parsed, and which of two roles wins. Each test reads
 * StaffRole's members directly, so changing a flag, the assignable list or the parse rules fails
 * here.
 */
package com.example.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffRoleTest {
    /**
     * Packs the flags in a fixed order, so each expected list below reads isStaff, admin panel,
     * orders, keygen and firewall, then staff management.
     */
    private fun perms(r: StaffRole) =
        listOf(r.isStaff, r.canAccessAdminPanel, r.canManageOrders, r.canUseKeygenAndFirewall, r.canManageStaff)

    @Test
    fun eachRankAddsItsPermissionsAndPlayerHasNone() {
        assertEquals(listOf(false, false, false, false, false), perms(StaffRole.PLAYER))
        assertEquals(listOf(true, true, false, false, false), perms(StaffRole.HELPER))
        // The ranks nest: each list repeats the one before it with more trues, and ADMIN lacks
        // only staff management.
        assertEquals(listOf(true, true, true, true, false), perms(StaffRole.ADMIN))
        assertEquals(listOf(true, true, true, true, true), perms(StaffRole.OWNER))
        assertEquals("No staff permissions", StaffRole.PLAYER.permissionsSummary(LauncherLanguage.EN))
    }

    @Test
    fun onlyTheOwnerAssignsAndOnlyStaffRolesBelowItself() {
        // Filtering STAFF_ASSIGNABLE with the owner's check must leave exactly HELPER then ADMIN,
        // in that order.
        assertEquals(
            listOf(StaffRole.HELPER, StaffRole.ADMIN),
            StaffRole.STAFF_ASSIGNABLE.filter { StaffRole.OWNER.canAssignRole(it) },
        )
        assertFalse(StaffRole.OWNER.canAssignRole(StaffRole.PLAYER))
        assertTrue(StaffRole.entries.none { StaffRole.ADMIN.canAssignRole(it) })
        assertTrue(StaffRole.entries.none { StaffRole.PLAYER.canAssignRole(it) })
    }

    @Test
    fun unknownOrMissingRolesArePlayerAndTheHigherRoleWins() {
        // fromRaw trims and ignores case, as " Admin " shows, and maps unknown text or null to
        // PLAYER instead of failing.
        assertEquals(StaffRole.ADMIN, StaffRole.fromRaw(" Admin "))
        assertEquals(StaffRole.PLAYER, StaffRole.fromRaw("root"))
        assertEquals(StaffRole.PLAYER, StaffRole.fromRaw(null))
        assertEquals(StaffRole.OWNER, StaffRole.highest(StaffRole.HELPER, StaffRole.OWNER))
        assertEquals(StaffRole.ADMIN, StaffRole.highest(StaffRole.ADMIN, StaffRole.PLAYER))
    }
}
