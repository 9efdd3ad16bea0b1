package com.example.model

/**
 * Built-in roster entries. Ids share the default_ prefix and must stay unique. Order runs 1 to 5
 * in list position, with leaders before developers. Division and accent hold the enums' raw
 * strings, matching the stored profile shape. Two entries share a display name across divisions,
 * so tell them apart by id.
 */
val DEFAULT_ROSTER_PROFILES: List<RosterMemberProfile> = listOf(
    RosterMemberProfile(
        id = "default_leader_kestrel",
        name = "Kestrel",
        division = RosterDivision.LEADER.raw,
        rank = "LEADER • FOUNDER",
        personalStatus = "القائد والمؤسس • إدارة السيرفر والقيادة العليا",
        idCode = "CMD-01",
        bio = "مؤسس وقائد مشروع Zombie 4 Kill.",
        accentKey = RosterAccent.AMBER.raw,
        order = 1
    ),
    RosterMemberProfile(
        id = "default_leader_orin_vale",
        name = "Orin Vale",
        division = RosterDivision.LEADER.raw,
        rank = "LEADER • CO-FOUNDER",
        personalStatus = "القائد الشريك • تنظيم الفعاليات وحماية المجتمع",
        idCode = "CMD-02",
        bio = "القائد الشريك ومؤسس مجتمع Zombie 4 Kill.",
        accentKey = RosterAccent.CRIMSON.raw,
        order = 2
    ),
    RosterMemberProfile(
        id = "default_dev_kestrel",
        name = "KesTrel",
        division = RosterDivision.DEVELOPER.raw,
        rank = "LEAD DEV",
        personalStatus = "المطور الرئيسي • الأنظمة والسيرفر واللانشر",
        idCode = "DEV-01",
        bio = "تطوير أنظمة اللانشر والسيرفر وقاعدة البيانات.",
        accentKey = RosterAccent.GREEN.raw,
        order = 3
    ),
    RosterMemberProfile(
        id = "default_dev_bolt",
        name = "BoLt",
        division = RosterDivision.DEVELOPER.raw,
        rank = "CORE DEV",
        personalStatus = "مطور اللعبة • الفيزياء والأداء والتوازن",
        idCode = "DEV-02",
        bio = "تطوير آليات اللعب والأداء العالي.",
        accentKey = RosterAccent.CYAN.raw,
        order = 4
    ),
    RosterMemberProfile(
        id = "default_dev_ph4ze",
        name = "Ph4Ze",
        division = RosterDivision.DEVELOPER.raw,
        rank = "UI / GFX DEV",
        personalStatus = "مطور الواجهات والجرافيك • المؤثرات والتصميم",
        idCode = "DEV-03",
        bio = "تصميم الجرافيك والواجهات التكتيكية.",
        accentKey = RosterAccent.PURPLE.raw,
        order = 5
    )
)
