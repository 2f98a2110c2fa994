/*
 * Holds a fixed list of milestone presets, each tagged with one of seven category ids, and answers
 * lookups over it: by id, by a whole normalized title or alias, by category label, and by
 * substring search across title, category label and aliases. Title lookup and search both pass
 * text through one normalizer, so letter case and spaces never decide a match. Each lookup walks
 * the lists in declared order and takes the first hit, so that order settles any tie. Nothing here
 * changes after creation, so calls need no setup and no particular order.
 */
package com.briteto.babylog.cloud.model

/**
 * 内置发育里程碑常用标题目录。
 */
object GrowthMilestoneCatalog {
    /**
     * Each pair is a category id and its display label. A preset's category string must equal a
     * first element here for categoryLabel to give a label; otherwise search uses an empty string
     * for that preset's label.
     */
    val categories: List<Pair<String, String>> = listOf(
        "grossMotor"   to "大运动",
        "fineMotor"    to "精细动作",
        "language"     to "语言",
        "social"       to "社交",
        "cognitive"    to "认知",
        "lifeAndFood"  to "生活与进食",
        "familyMemory" to "家庭纪念"
    )

    /**
     * The order here is the order search returns results in, and the order exactMatch and find
     * scan in, so the first preset whose text matches wins.
     */
    val items: List<GrowthMilestonePreset> = listOf(
        // 大运动
        GrowthMilestonePreset("gross-head-up",           "第一次抬头",                  "grossMotor",   listOf("First lifted head", "第一次抬头", "第一次抬頭")),
        GrowthMilestonePreset("gross-roll-over",         "第一次翻身",                  "grossMotor",   listOf("First rolled over", "第一次翻身")),
        GrowthMilestonePreset("gross-sit-alone",         "第一次独坐",                  "grossMotor",   listOf("First sat independently", "第一次独坐", "第一次獨坐")),
        GrowthMilestonePreset("gross-crawl",             "第一次爬行",                  "grossMotor",   listOf("First crawled", "第一次爬行")),
        GrowthMilestonePreset("gross-pull-stand",        "第一次扶站",                  "grossMotor",   listOf("First pulled to stand", "第一次扶站")),
        GrowthMilestonePreset("gross-stand-alone",       "第一次独站",                  "grossMotor",   listOf("First stood independently", "第一次独站", "第一次獨站")),
        GrowthMilestonePreset("gross-first-steps",       "第一次走路",                  "grossMotor",   listOf("First steps", "第一次走路")),
        GrowthMilestonePreset("gross-run-stairs",        "第一次跑/上下台阶",           "grossMotor",   listOf("First time running or going up or down stairs", "第一次跑/上下台阶", "第一次跑／上下臺階")),
        // 精细动作
        GrowthMilestonePreset("fine-watch-hands",        "第一次看手",                  "fineMotor",    listOf("First looked at their hands", "第一次看手")),
        GrowthMilestonePreset("fine-grasp",              "第一次主动抓握",              "fineMotor",    listOf("First reached and grasped", "第一次主动抓握", "第一次主動抓握")),
        GrowthMilestonePreset("fine-transfer",           "第一次双手传物",              "fineMotor",    listOf("First passed an object hand to hand", "第一次双手传物", "第一次雙手傳物")),
        GrowthMilestonePreset("fine-pincer",             "第一次捏起小物",              "fineMotor",    listOf("First used a pincer grasp", "第一次捏起小物")),
        GrowthMilestonePreset("life-finger-food",        "第一次手指食物",              "lifeAndFood",  listOf("First finger food", "第一次手指食物")),
        GrowthMilestonePreset("fine-spoon",              "第一次自己拿勺",              "fineMotor",    listOf("First held a spoon", "第一次自己拿勺")),
        // 语言
        GrowthMilestonePreset("language-babble",         "第一次咿呀发声",              "language",     listOf("First babbled", "第一次咿呀发声", "第一次咿呀發聲")),
        GrowthMilestonePreset("language-imitate-sound",  "第一次模仿声音",              "language",     listOf("First imitated sounds", "第一次模仿声音", "第一次模仿聲音")),
        GrowthMilestonePreset("language-mama-dada",      "第一次叫爸爸/妈妈",           "language",     listOf("First said mama or dada", "第一次叫爸爸/妈妈", "第一次叫爸爸／媽媽")),
        GrowthMilestonePreset("language-meaningful-word","第一次说有意义的词",          "language",     listOf("First meaningful word", "第一次说有意义的词", "第一次說有意義的詞")),
        GrowthMilestonePreset("language-wave-bye",       "第一次挥手再见",              "language",     listOf("First waved goodbye", "第一次挥手再见", "第一次揮手再見")),
        GrowthMilestonePreset("language-word-growth",    "第一次词汇变多",              "language",     listOf("First used more words", "第一次词汇变多", "第一次詞彙變多")),
        // 社交
        GrowthMilestonePreset("social-smile",            "第一次社交性微笑",            "social",       listOf("First social smile", "第一次社交性微笑")),
        GrowthMilestonePreset("social-recognize",        "第一次认人",                  "social",       listOf("First recognized familiar people", "第一次认人", "第一次認人")),
        GrowthMilestonePreset("social-peekaboo",         "第一次玩躲猫猫",              "social",       listOf("First played peekaboo", "第一次玩躲猫猫", "第一次玩躲貓貓")),
        GrowthMilestonePreset("social-request-hug",      "第一次主动求抱",              "social",       listOf("First asked to be held", "第一次主动求抱", "第一次主動求抱")),
        GrowthMilestonePreset("social-pointing",         "第一次指物",                  "social",       listOf("First pointed", "第一次指物")),
        GrowthMilestonePreset("social-pretend-play",     "第一次假装游戏",              "social",       listOf("First engaged in pretend play", "第一次假装游戏", "第一次假裝遊戲")),
        // 认知
        GrowthMilestonePreset("cognitive-imitate",       "第一次模仿动作",              "cognitive",    listOf("First imitated a movement", "第一次模仿动作", "第一次模仿動作")),
        GrowthMilestonePreset("cognitive-simple-instruction", "第一次听懂简单指令",      "cognitive",   listOf("First followed a simple instruction", "第一次听懂简单指令", "第一次聽懂簡單指令")),
        // 生活与进食
        GrowthMilestonePreset("life-first-solid",        "第一次吃辅食",                "lifeAndFood",  listOf("First time eating solid food", "第一次吃辅食", "第一次吃輔食")),
        GrowthMilestonePreset("life-first-water",        "第一次喝水",                  "lifeAndFood",  listOf("First drank water", "第一次喝水")),
        GrowthMilestonePreset("life-self-feed",          "第一次自己拿食物",            "lifeAndFood",  listOf("First self-fed", "第一次自己拿食物")),
        GrowthMilestonePreset("life-straw-cup",          "第一次用吸管杯",              "lifeAndFood",  listOf("First used a straw cup", "第一次用吸管杯")),
        // 家庭纪念
        GrowthMilestonePreset("family-haircut",          "第一次理发",                  "familyMemory", listOf("First haircut", "第一次理发", "第一次理髮"))
    )

    /** The developmental presets, without the family keepsakes. */
    val ordinary: List<GrowthMilestonePreset> get() = items.filter { it.category != "familyMemory" }

    /**
     * Every preset id is non-null, so a null id matches nothing and returns null, as an unknown id
     * does.
     */
    fun find(id: String?): GrowthMilestonePreset? = items.firstOrNull { it.id == id }

    /**
     * Null becomes empty, outer whitespace is trimmed, letters are lowercased with Kotlin's
     * locale-independent rule, and every ASCII space and full-width ideographic space is removed.
     * For example, "  First Steps " becomes "firststeps". Other inner whitespace, such as tabs, is
     * kept.
     */
    private fun normalize(title: String?): String =
        (title ?: "").trim().lowercase().replace(" ", "").replace("　", "")

    /** 尝试将用户手填的 [title] 精确匹配到内置预设（含别名）。 */
    fun exactMatch(title: String?): GrowthMilestonePreset? {
        // For example, "first  STEPS" normalizes to "firststeps", which equals the normalized
        // alias "First steps" and yields gross-first-steps.
        val key = normalize(title)
        // Null, empty or all-space input stops here with null, without scanning the presets.
        if (key.isEmpty()) return null
        // The title and aliases are spread into one list, so each is normalized the same way and
        // compared by full equality, not by substring.
        return items.firstOrNull { preset ->
            listOf(preset.title, *preset.aliases.toTypedArray()).any { normalize(it) == key }
        }
    }

    /** 获取指定分类 [id] 的显示标签。 */
    fun categoryLabel(id: String?): String? =
        categories.firstOrNull { it.first == id }?.second

    /** 按关键字在 title/category/aliases 中过滤内置预设。 */
    fun search(query: String): List<GrowthMilestonePreset> {
        // An empty or all-space query normalizes to empty, which every string contains, so every
        // preset is returned. The query is normalized again for each candidate string. Because
        // category labels are included, a query such as "语言" returns every preset in that
        // category.
        return items.filter { preset ->
            listOf(preset.title, categoryLabel(preset.category) ?: "", *preset.aliases.toTypedArray())
                .any { normalize(it).contains(normalize(query)) }
        }
    }
}
