/*
 * Checks that LaunchPayload.fromJson trims fields, fills defaults for absent ones, and returns
 * null rather than throwing on unusable input.
 */
package com.example.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchPayloadTest {
    @Test
    fun keepsTrimmedFieldsWithDefaults() {
        val p = LaunchPayload.fromJson("""{"zdb_user":" ann ","zdb_token":"t1","zdb_room":"R2","__zQ9d":"dev9"}""")!!
        assertEquals("ann", p.username)
        assertEquals("t1", p.token)
        assertEquals("R2", p.room)
        assertEquals("dev9", p.deviceId)
        // playerClass is absent from the JSON, so it takes the default "soldier".
        assertEquals("soldier", p.playerClass)
    }

    @Test
    fun dropsBlankUserOrTokenMalformedAndOverLongJson() {
        // A user that is blank after trimming, or a missing token, both give null.
        assertNull(LaunchPayload.fromJson("""{"zdb_user":"  ","zdb_token":"t"}"""))
        assertNull(LaunchPayload.fromJson("""{"zdb_user":"ann"}"""))
        assertNull(LaunchPayload.fromJson("not json"))
        assertNull(LaunchPayload.fromJson(""))
        // The padding makes the JSON overlong even though user and token are valid, so length
        // alone rejects it.
        val padding = "x".repeat(8200)
        assertNull(LaunchPayload.fromJson("""{"zdb_user":"ann","zdb_token":"t","pad":"$padding"}"""))
    }
}
