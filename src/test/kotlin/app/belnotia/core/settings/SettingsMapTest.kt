package app.belnotia.core.settings

import app.belnotia.core.settings.SettingsPlatform.ANDROID
import app.belnotia.core.settings.SettingsPlatform.WEBOS
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*

class SettingsMapTest {
    @Test
    fun viewsFollowPlatformAndLicensing() {
        fun labels(p: SettingsPlatform, lic: Boolean) = SettingsMap.sections(p, lic).associate { it.id to it.label }
        assertEquals("Cuenta y esta tele", labels(ANDROID, true)["account"])
        assertEquals("Esta tele", labels(ANDROID, false)["account"])
        assertFalse("account" in labels(WEBOS, false)) // nothing of it is shown there
        assertEquals(listOf("subs", "phoneRemote", "vpn"), SettingsMap.suggested(WEBOS, false).map { it.id })
        assertEquals(listOf("subs", "standby", "phoneRemote"), SettingsMap.suggested(ANDROID, false).map { it.id })
        val keys = { p: SettingsPlatform -> SettingsMap.help(p).first { it.anchor == "help.keys" }.lines.map { it.keys.firstOrNull() ?: it.lead } }
        assertFalse("Amarilla" in keys(WEBOS))
        assertFalse("Magic Remote" in keys(ANDROID))
        assertTrue("Último canal" in SettingsMap.texts && "Esta tele" in SettingsMap.texts)
        assertFalse("CH+" in SettingsMap.texts)
    }

    @Test
    fun blocksOnePerAnchorWithItsGroup() {
        val blocks = SettingsMap.blocks("lists", ANDROID, false)
        assertEquals(listOf("lists.rows", "addList", "mergeLists", "guides", "categories", "lockCategories"), blocks.map { it.anchor })
        assertEquals(listOf(null, null, null, "Guías de TV", "Categorías", "Categorías"), blocks.map { it.group })
    }

    @Test
    fun searchRanksNameOverWordsAndToleratesOneTypo() {
        val s = SettingsSearch(SettingsMap.entries(ANDROID, true), { it }, { SettingsMap.sectionLabel(it, true) })
        assertEquals("subs", s.find("subtítulos").first().entry.id)
        assertEquals("subs", s.find("SUBTITLOS").first().entry.id)
        assertEquals(listOf("audio", "versionLang"), s.find("doblaje").map { it.entry.id })
        assertEquals(listOf("vpnOnly"), s.find("solo vpn").map { it.entry.id })
        // A short word in a longer query counts only when exact: "el" is skipped.
        assertEquals(s.find("tamaño letra").map { it.entry.id }, s.find("el tamaño letra").map { it.entry.id })
        assertTrue(s.find("zzzzqq").isEmpty())
        assertEquals("Idioma y subtítulos › Subtítulos", s.hit("subSize")!!.path)
        // Hidden entries are not searchable on that platform.
        val web = SettingsSearch(SettingsMap.entries(WEBOS, false), { it }, { SettingsMap.sectionLabel(it, false) })
        assertTrue(web.find("sin cortes").none { it.entry.id == "standby" })
    }

    @Test
    fun noticeSlotWaitsForHoldersAndQuiet() {
        val slot = NoticeSlot()
        var freed = 0
        slot.onFree = { freed++ }
        slot.take("menu"); slot.take("menu")
        slot.release("menu")
        assertEquals(-1, slot.wait(0))
        slot.release("other")
        slot.release("menu")
        assertEquals(1, freed)
        assertTrue(slot.free(0))
        slot.key(1_000)
        assertEquals(1_500, slot.wait(1_500))
        assertTrue(slot.free(3_000))
        slot.take(NoticeSlot.PLAYER)
        assertEquals(0, slot.wait(1_100, SuggestPlace.CHANNEL_NUMBER))
        assertEquals(-1, slot.wait(5_000))
        slot.take("dialog")
        assertEquals(-1, slot.wait(5_000, SuggestPlace.CHANNEL_NUMBER))
    }

    @Test
    fun licencesIndexAndBlocks() {
        val idx = ThirdPartyLicences.parseIndex(
            "# id\tname\n\nokhttp\tOkHttp\t4.12\tx\tApache-2.0\tlicences/okhttp.txt /etc/passwd ../x\n" +
                "bad\t\t1\t1\tMIT\ta.txt\nmod\tMódulos\t\t3\tMIT\tm.txt\r\nnofile\tN\t1\t1\tMIT\t/abs\n"
        )
        assertEquals(listOf("okhttp", "mod"), idx.map { it.id })
        assertEquals(listOf("licences/okhttp.txt"), idx[0].files)
        assertEquals(1, idx[0].modules)
        assertEquals("4.12 · Apache-2.0", ThirdPartyLicences.detail(idx[0]) { "$it módulos" })
        assertEquals("3 módulos · MIT", ThirdPartyLicences.detail(idx[1]) { "$it módulos" })
        val long = "Permission is hereby granted, free of charge, to any person"
        val blocks = ThirdPartyLicences.blocks(listOf(
            "$long\nobtaining a copy\n\n- item one\n- item two\r\n",
            (1..13).joinToString("\n") { "line $it" } + "\n-----\n",
        ))
        assertEquals("$long obtaining a copy", blocks[0].text)
        assertEquals("- item one\n- item two", blocks[1].text)
        assertEquals(listOf(true, true, true, false), blocks.map { it.opens })
        assertEquals(listOf(false, false, true, false), blocks.map { it.rule })
        assertEquals("line 13\n-----", blocks[3].text)
    }
}
