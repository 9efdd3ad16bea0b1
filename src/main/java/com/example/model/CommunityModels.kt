/*
 * Supplies a fixed, in-code list of roster profiles. Each profile stores its division and accent
 * as the raw value of an enum constant rather than the constant itself. Each one also carries a
 * unique id, a callsign and a sortOrder. Two entries differ in name only by letter case, so their
 * ids, not their names, tell them apart.
 */
package com.example.model

/**
 * The list has five entries: two in the LEADER division, then three in DEVELOPER. They are already
 * in sortOrder from 1 to 5, and each callsign number counts up within its division. A new entry
 * needs an id not used here and a sortOrder that places it where intended. The roleAr and bio
 * fields hold Arabic display text, while rankBadge and callsign use Latin characters.
 */
val DEFAULT_ROSTER_PROFILES: List<RosterMemberProfile> = listOf(
    RosterMemberProfile(
        id = "default_leader_kestrel",
        name = "Kestrel",
        division = RosterDivision.LEADER.raw,
        rankBadge = "LEADER • FOUNDER",
        roleAr = "القائد والمؤسس • إدارة السيرفر والقيادة العليا",
        callsign = "CMD-01",
        bio = "مؤسس وقائد مشروع Zombie 4 Kill.",
        accentKey = RosterAccent.AMBER.raw,
        sortOrder = 1
    ),
    RosterMemberProfile(
        id = "default_leader_orin_vale",
        name = "Orin Vale",
        division = RosterDivision.LEADER.raw,
        rankBadge = "LEADER • CO-FOUNDER",
        roleAr = "القائد الشريك • تنظيم الفعاليات وحماية المجتمع",
        callsign = "CMD-02",
        bio = "القائد الشريك ومؤسس مجتمع Zombie 4 Kill.",
        accentKey = RosterAccent.CRIMSON.raw,
        sortOrder = 2
    ),
    RosterMemberProfile(
        id = "default_dev_kestrel",
        name = "KesTrel",
        division = RosterDivision.DEVELOPER.raw,
        rankBadge = "LEAD DEV",
        roleAr = "المطور الرئيسي • الأنظمة والسيرفر واللانشر",
        callsign = "DEV-01",
        bio = "تطوير أنظمة اللانشر والسيرفر وقاعدة البيانات.",
        accentKey = RosterAccent.GREEN.raw,
        sortOrder = 3
    ),
    RosterMemberProfile(
        id = "default_dev_bolt",
        name = "BoLt",
        division = RosterDivision.DEVELOPER.raw,
        rankBadge = "CORE DEV",
        roleAr = "مطور اللعبة • الفيزياء والأداء والتوازن",
        callsign = "DEV-02",
        bio = "تطوير آليات اللعب والأداء العالي.",
        accentKey = RosterAccent.CYAN.raw,
        sortOrder = 4
    ),
    RosterMemberProfile(
        id = "default_dev_ph4ze",
        name = "Ph4Ze",
        division = RosterDivision.DEVELOPER.raw,
        rankBadge = "UI / GFX DEV",
        roleAr = "مطور الواجهات والجرافيك • المؤثرات والتصميم",
        callsign = "DEV-03",
        bio = "تصميم الجرافيك والواجهات التكتيكية.",
        accentKey = RosterAccent.PURPLE.raw,
        sortOrder = 5
    )
)
