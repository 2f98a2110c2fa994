/*
 * Keeps a fixed list of vaccine presets and resolves free-text vaccine names against it. Each
 * lookup compares normalized text: the name or query and every candidate string go through
 * normalize before comparing, so case, spaces, hyphens, underscores and the "疫苗" suffix don't
 * matter. exactMatch checks only each preset's name and aliases, and gives an answer only when the
 * match is unambiguous. search also looks at ids and the extra searchAliases, and matches
 * substrings, so it can return several presets. find skips normalization and compares ids
 * literally.
 */
package com.briteto.babylog.cloud.model

import java.util.Locale

/**
 * Holds no mutable state, so every lookup depends only on its argument and the fixed list.
 */
object GrowthVaccineCatalog {
    /**
     * List order is the order search returns its results. Each id is distinct, which find relies
     * on. Only mpcv-ac, mpsv-acyw and mpcv-acyw set searchAliases. Their entries, such as "A+C流脑"
     * or "ACYW", are shorthands that another preset already claims or that several presets share,
     * so exactMatch stays unambiguous.
     */
    val items = listOf(
        GrowthVaccinePreset(
            id = "hepb",
            name = "乙肝疫苗",
            aliases = listOf(
                "乙肝",
                "HepB",
                "乙型肝炎疫苗",
                "Hepatitis B vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "bcg",
            name = "卡介苗",
            aliases = listOf(
                "BCG",
                "结核病疫苗",
                "BCG vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "polio",
            name = "脊灰疫苗",
            aliases = listOf(
                "脊髓灰质炎疫苗",
                "IPV",
                "bOPV",
                "脊灰灭活疫苗",
                "脊灰减毒活疫苗",
                "Polio vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "dtap",
            name = "百白破疫苗",
            aliases = listOf(
                "百白破",
                "DTaP",
                "无细胞百白破疫苗",
                "DTaP vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "mmr",
            name = "麻腮风疫苗",
            aliases = listOf(
                "麻腮风",
                "MMR",
                "麻疹腮腺炎风疹疫苗",
                "MMR vaccine",
                "麻腮風疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "je",
            name = "乙脑疫苗",
            aliases = listOf(
                "乙脑",
                "JE",
                "乙脑减毒活疫苗",
                "乙脑灭活疫苗",
                "Japanese encephalitis vaccine",
                "乙腦疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "mpsv-a",
            name = "A群流脑疫苗",
            aliases = listOf(
                "A群流脑",
                "MPSV-A",
                "流脑A群",
                "Group A meningococcal vaccine",
                "A群流腦疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "hepa",
            name = "甲肝疫苗",
            aliases = listOf(
                "甲肝",
                "HepA",
                "甲肝减毒活疫苗",
                "甲肝灭活疫苗",
                "Hepatitis A vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "mpsv-ac",
            name = "A群C群流脑疫苗",
            aliases = listOf(
                "A+C流脑",
                "AC流脑",
                "A群C群流脑",
                "MPSV-AC",
                "Groups A and C meningococcal vaccine",
                "A群C群流腦疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "pentavalent",
            name = "五联疫苗",
            aliases = listOf(
                "五联",
                "DTaP-IPV-Hib",
                "Pentavalent vaccine",
                "五聯疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "quadrivalent",
            name = "四联疫苗",
            aliases = listOf(
                "四联",
                "DTaP-Hib",
                "Quadrivalent vaccine",
                "四聯疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "pcv13",
            name = "肺炎球菌疫苗",
            aliases = listOf(
                "13价肺炎",
                "肺炎13价",
                "PCV13",
                "13-valent pneumococcal conjugate vaccine",
                "13价肺炎球菌结合疫苗",
                "13價肺炎球菌結合疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "rotavirus",
            name = "轮状病毒疫苗",
            aliases = listOf(
                "轮病",
                "轮状",
                "RV",
                "Rotavirus vaccine",
                "輪狀病毒疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "varicella",
            name = "水痘疫苗",
            aliases = listOf(
                "水痘",
                "Varicella vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "influenza",
            name = "流感疫苗",
            aliases = listOf(
                "流感",
                "Influenza vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "ev71",
            name = "EV71手足口疫苗",
            aliases = listOf(
                "手足口",
                "EV71",
                "EV71 hand, foot, and mouth disease vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "hib",
            name = "Hib疫苗",
            aliases = listOf(
                "b型流感嗜血杆菌疫苗",
                "Hib",
                "Hib vaccine"
            )
        ),
        GrowthVaccinePreset(
            id = "mpcv-ac",
            name = "A群C群流脑结合疫苗",
            aliases = listOf(
                "A群C群流脑多糖结合疫苗",
                "A+C群流脑结合疫苗",
                "AC流脑结合疫苗",
                "MPCV-AC",
                "Groups A and C meningococcal conjugate vaccine",
                "A群C群流腦結合疫苗"
            ),
            searchAliases = listOf(
                "A+C流脑",
                "AC流脑"
            )
        ),
        GrowthVaccinePreset(
            id = "mpsv-acyw",
            name = "ACYW135群流脑多糖疫苗",
            aliases = listOf(
                "ACYW135群脑膜炎球菌多糖疫苗",
                "MPSV-ACYW",
                "MPV-ACYW135",
                "四价流脑多糖疫苗",
                "ACYW135 meningococcal polysaccharide vaccine",
                "ACYW135群流腦多糖疫苗"
            ),
            searchAliases = listOf(
                "ACYW",
                "ACWY",
                "四价流脑"
            )
        ),
        GrowthVaccinePreset(
            id = "mpcv-acyw",
            name = "ACYW135群流脑结合疫苗",
            aliases = listOf(
                "ACYW135群脑膜炎球菌多糖结合疫苗",
                "流脑ACYW135结合疫苗",
                "ACYW135流脑结合疫苗",
                "MPCV-ACYW",
                "MCV4",
                "四价流脑结合疫苗",
                "ACYW135 meningococcal conjugate vaccine",
                "ACYW135群流腦結合疫苗"
            ),
            searchAliases = listOf(
                "ACYW",
                "ACWY",
                "四价流脑"
            )
        ),
        GrowthVaccinePreset(
            id = "mpcv-ac-hib",
            name = "A群C群流脑-Hib联合疫苗",
            aliases = listOf(
                "A群C群脑膜炎球菌多糖结合b型流感嗜血杆菌结合联合疫苗",
                "AC-Hib联合疫苗",
                "流脑Hib联合疫苗",
                "MPCV-AC-Hib",
                "Groups A and C meningococcal–Hib combination vaccine",
                "A群C群流腦-Hib聯合疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "hepab",
            name = "甲乙肝联合疫苗",
            aliases = listOf(
                "甲型乙型肝炎联合疫苗",
                "HepA-HepB",
                "HepAB",
                "Hepatitis A and B combination vaccine",
                "甲乙肝聯合疫苗"
            )
        ),
        GrowthVaccinePreset(
            id = "rv5",
            name = "五价轮状病毒疫苗",
            aliases = listOf(
                "5价轮状病毒疫苗",
                "五价轮状疫苗",
                "5价轮状疫苗",
                "RV5",
                "Pentavalent rotavirus vaccine",
                "五價輪狀病毒疫苗"
            )
        )
    )

    /**
     * A null name becomes an empty string. The steps are trim, then lowercase with the root locale
     * so the result doesn't depend on the device language, then removing ASCII and full-width
     * spaces, every "疫苗", hyphens and underscores. For example, " DTaP-IPV-Hib " gives
     * "dtapipvhib", and "MMR vaccine" gives "mmrvaccine".
     */
    private fun normalize(name: String?): String {
        return (name ?: "")
            .trim()
            .lowercase(Locale.ROOT)
            .replace(" ", "")
            .replace("　", "")
            .replace("疫苗", "")
            .replace("-", "")
            .replace("_", "")
    }

    /**
     * Compares the raw id with case intact and no normalization, so "HepB" doesn't find "hepb". A
     * null id matches nothing and returns null.
     */
    fun find(id: String?): GrowthVaccinePreset? {
        return items.firstOrNull { it.id == id }
    }

    /**
     * Looks only at name and aliases, never at id or searchAliases. So "A+C流脑" resolves to
     * mpsv-ac, even though mpcv-ac lists the same text as a search alias.
     */
    fun exactMatch(name: String?): GrowthVaccinePreset? {
        val normalizedName = normalize(name)

        // Input that normalizes to nothing, such as null, blanks or just "疫苗", returns null here.
        // Otherwise it would be compared against aliases that normalize to empty.
        if (normalizedName.isEmpty()) {
            return null
        }

        // singleOrNull returns null when no preset matches and also when more than one does.
        // Callers therefore get a preset only for an unambiguous name.
        return items.singleOrNull { preset ->
            (listOf(preset.name) + preset.aliases).any { alias ->
                normalize(alias) == normalizedName
            }
        }
    }

    /**
     * A preset is kept when the normalized query is a substring of any normalized name, id, alias
     * or search alias. For example, "AC流脑" becomes "ac流脑" and returns mpsv-ac and then mpcv-ac.
     * "ACWY" hits only the two ACYW135 presets, through their search aliases.
     */
    fun search(query: String): List<GrowthVaccinePreset> {
        // filter keeps the catalog order. A query that normalizes to empty is contained in every
        // string, so it returns all items.
        return items.filter { preset ->
            (
                listOf(
                    preset.name,
                    preset.id
                ) + preset.aliases + preset.searchAliases
                ).any { alias ->
                normalize(alias).contains(normalize(query))
            }
        }
    }
}
