/*
 * Holds a fixed in-memory reference table of solid foods, the category keys they are grouped
 * under, allergen keys with Chinese labels, and portion-size choices. Each food entry links to the
 * other tables only through plain strings: its category key must match a key in categories, and
 * its optional allergen key must match a key in allergenLabels. The compiler does not check these
 * links, so the tables have to be edited together. Display text is simplified Chinese, while alias
 * lists mix English, simplified and traditional spellings. The object only builds these values and
 * offers no way to change them.
 */
package com.briteto.babylog.cloud.model

/**
 * As a Kotlin object, this is a single instance whose four properties are built together, in
 * declaration order, on first access to any of them. Among the three boolean arguments of each
 * food, the third is false in every entry. The first and second are true only for a minority of
 * entries. For example, rice-cereal, spinach, beef and oyster set the first, and egg, tofu, yogurt
 * and peanut-butter set the second. Beef, pork, lamb and the two livers set both.
 */
object SolidFoodCatalogData {
    /**
     * Entries are positional: a hyphenated id, a simplified-Chinese display name, an alias list, a
     * category key, a nullable allergen key, three booleans, then "recordOnly", true and 1, which
     * are the same in every entry. All ids are distinct, but nothing here enforces that, so a
     * repeated id would go unnoticed. Every category key used appears in categories, and every
     * non-null allergen key appears in allergenLabels. A typo in either string would still compile
     * and just fail to match. Some alias lists hold both "quinoa" and "Quinoa", which are
     * different strings to any exact comparison.
     */
    val items: List<SolidFoodDefinition> = listOf(
        SolidFoodDefinition("rice-cereal", "米粉", listOf("婴儿米粉", "Rice paste", "米糊", "Infant rice cereal"), "grain", null, true, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("oatmeal", "燕麦", listOf("燕麦粥", "Oatmeal", "燕麥"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("rice-porridge", "米粥", listOf("白粥", "Plain rice porridge", "大米粥", "白米粥", "Rice porridge"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("noodle", "面条", listOf("小麦面条", "Baby noodles", "Chopped noodles", "宝宝面", "碎碎面", "寶寶麵", "碎碎麵", "Noodles", "麵條"), "grain", "wheat", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("millet", "小米", listOf("Millet porridge", "小米粥", "Millet"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("germ-rice", "胚芽米", listOf("Rice with germ porridge", "Germ rice porridge", "Germ rice", "胚芽米粥", "Rice with germ"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("pumpkin", "南瓜", listOf("南瓜泥", "Pumpkin"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("carrot", "胡萝卜", listOf("胡萝卜泥", "Carrot", "胡蘿蔔"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("potato", "土豆", listOf("土豆泥", "Potato"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("sweet-potato", "红薯", listOf("红薯泥", "Sweet potato", "紅薯"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("purple-sweet-potato", "紫薯", listOf("Purple sweet potato puree", "紫薯泥", "Purple sweet potato"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("broccoli", "西兰花", listOf("西兰花泥", "Broccoli", "西蘭花"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("spinach", "菠菜", listOf("菠菜泥", "Spinach"), "vegetable", null, true, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("corn", "玉米", listOf("Corn puree", "玉米泥", "Corn"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("yam", "山药", listOf("Chinese yam puree", "山药泥", "山藥泥", "Chinese yam", "山藥"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("pea", "豌豆", listOf("Pea puree", "豌豆泥", "Pea"), "legumeSoy", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("tomato", "番茄", listOf("Tomato puree", "西红柿", "番茄泥", "西红柿泥", "西紅柿", "西紅柿泥", "Tomato"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("shiitake-mushroom", "香菇", listOf("Shiitake mushroom puree", "香菇泥", "Shiitake mushroom"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("leafy-greens", "青菜", listOf("Leafy greens puree", "青菜泥", "Leafy greens"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("napa-cabbage", "白菜", listOf("Napa cabbage puree", "白菜泥", "大白菜", "大白菜泥", "Napa cabbage"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("taro", "芋头", listOf("Taro puree", "芋头泥", "芋頭泥", "Taro", "芋頭"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("zucchini", "西葫芦", listOf("Zucchini puree", "西葫芦泥", "西葫蘆泥", "Zucchini", "西葫蘆"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("celery", "芹菜", listOf("Celery puree", "芹菜泥", "Celery"), "vegetable", null, false, false, false, "recordOnly", true, 1),

        SolidFoodDefinition("apple", "苹果", listOf("苹果泥", "Apple", "蘋果"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("banana", "香蕉", listOf("香蕉泥", "Banana"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("pear", "梨", listOf("梨泥", "Snow pear", "Snow pear puree", "雪梨", "雪梨泥", "Pear"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("avocado", "牛油果", listOf("牛油果泥", "Avocado"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("blueberry", "蓝莓", listOf("Blueberry puree", "蓝莓泥", "藍莓泥", "Blueberry", "藍莓"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("orange", "橙子", listOf("Orange puree", "橙子泥", "橙泥", "Orange"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("strawberry", "草莓", listOf("Strawberry puree", "草莓泥", "Strawberry"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("dragon-fruit", "火龙果", listOf("Dragon fruit puree", "火龙果泥", "火龍果泥", "Dragon fruit", "火龍果"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("red-date", "红枣", listOf("Red date puree", "红枣泥", "紅棗泥", "Red date", "紅棗"), "fruit", null, false, false, false, "recordOnly", true, 1),

        SolidFoodDefinition("egg-yolk", "蛋黄", listOf("Egg yolk", "蛋黃"), "meatFishEgg", "egg", true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("egg", "全蛋", listOf("鸡蛋", "Whole egg"), "meatFishEgg", "egg", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("egg-white", "鸡蛋白", listOf("蛋清", "Egg white", "雞蛋白"), "meatFishEgg", "egg", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("chicken", "鸡肉", listOf("鸡肉泥", "Chicken", "雞肉"), "meatFishEgg", null, false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("beef", "牛肉", listOf("牛肉泥", "Beef"), "meatFishEgg", null, true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("pork", "猪肉", listOf("猪肉泥", "Pork", "豬肉"), "meatFishEgg", null, true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("pork-liver", "猪肝", listOf("Pork liver puree", "Pork liver powder", "猪肝泥", "猪肝粉", "豬肝泥", "豬肝粉", "Pork liver", "豬肝"), "meatFishEgg", null, true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("fish", "鱼", listOf("鱼肉", "Fish", "魚"), "meatFishEgg", "fish", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("cod", "鳕鱼", listOf("Cod puree", "鳕鱼泥", "鱈魚泥", "Cod", "鱈魚"), "meatFishEgg", "fish", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("shrimp", "虾", listOf("虾仁", "Fresh shrimp", "Shrimp puree", "Prawn puree", "鲜虾", "虾泥", "虾仁泥", "鮮蝦", "蝦泥", "蝦仁泥", "Shrimp", "蝦"), "meatFishEgg", "shellfish", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("tofu", "豆腐", listOf("Tofu"), "legumeSoy", "soy", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("yogurt", "酸奶", listOf("Yogurt"), "dairy", "milk", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("peanut-butter", "花生酱", listOf("花生", "Peanut butter", "花生醬"), "nutSeed", "peanut", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("nut-butter", "坚果酱", listOf("树坚果", "Nut butter", "堅果醬"), "nutSeed", "treeNut", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("sesame", "芝麻", listOf("芝麻酱", "Sesame"), "nutSeed", "sesame", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("quinoa", "藜麦", listOf("quinoa", "Quinoa", "藜麥"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("buckwheat", "荞麦", listOf("buckwheat", "Buckwheat", "蕎麥"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("barley", "大麦", listOf("barley", "Barley", "大麥"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("brown-rice", "糙米", listOf("brown rice", "Brown rice"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("whole-wheat-bread", "全麦面包", listOf("whole wheat bread", "Whole-wheat bread", "全麥麵包"), "grain", "wheat", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cornmeal", "玉米糊", listOf("cornmeal", "Cornmeal porridge"), "grain", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cauliflower", "菜花", listOf("cauliflower", "Cauliflower", "花椰菜"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("winter-melon", "冬瓜", listOf("winter melon", "Winter melon"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("lotus-root", "莲藕", listOf("lotus root", "Lotus root", "蓮藕"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("eggplant", "茄子", listOf("eggplant", "Eggplant"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cucumber", "黄瓜", listOf("cucumber", "Cucumber", "黃瓜"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("bell-pepper", "彩椒", listOf("bell pepper", "Bell pepper", "甜椒"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("onion", "洋葱", listOf("onion", "Onion", "洋蔥"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("bok-choy", "小油菜", listOf("bok choy", "Shanghai bok choy", "上海青", "Bok choy", "小白菜"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("okra", "秋葵", listOf("okra", "Okra"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("green-bean", "四季豆", listOf("green bean", "Green bean"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("peach", "桃", listOf("peach", "Peach"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("kiwi", "猕猴桃", listOf("kiwi", "Kiwi", "奇異果"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("mango", "芒果", listOf("mango", "Mango"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("papaya", "木瓜", listOf("papaya", "Papaya"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("watermelon", "西瓜", listOf("watermelon", "Watermelon"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cantaloupe", "哈密瓜", listOf("cantaloupe", "Cantaloupe"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("grape", "葡萄", listOf("grape", "Grape"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("plum", "李子", listOf("plum", "Plum"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("lamb", "羊肉", listOf("lamb", "Lamb"), "meatFishEgg", null, true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("duck", "鸭肉", listOf("duck", "Duck", "鴨肉"), "meatFishEgg", null, false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("salmon", "三文鱼", listOf("salmon", "Salmon", "鮭魚"), "meatFishEgg", "fish", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("sea-bass", "鲈鱼", listOf("sea bass", "Sea bass", "鱸魚"), "meatFishEgg", "fish", false, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("chicken-liver", "鸡肝", listOf("chicken liver", "Chicken liver", "雞肝"), "meatFishEgg", null, true, true, false, "recordOnly", true, 1),
        SolidFoodDefinition("oyster", "生蚝", listOf("oyster", "Oyster", "牡蠣"), "meatFishEgg", "shellfish", true, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("scallop", "扇贝", listOf("scallop", "Dried scallop", "干贝", "干貝", "乾貝", "Scallop", "扇貝"), "meatFishEgg", "shellfish", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("chickpea", "鹰嘴豆", listOf("chickpea", "Chickpea", "鷹嘴豆"), "legumeSoy", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("lentil", "扁豆", listOf("lentil", "Lentil", "小扁豆"), "legumeSoy", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("kidney-bean", "红腰豆", listOf("kidney bean", "Kidney bean", "紅腰豆"), "legumeSoy", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("edamame", "毛豆", listOf("edamame", "Edamame"), "legumeSoy", "soy", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cheese", "奶酪", listOf("cheese", "Cheese", "起司"), "dairy", "milk", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cottage-cheese", "茅屋奶酪", listOf("cottage cheese", "Cottage cheese", "茅屋起司"), "dairy", "milk", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("almond-butter", "杏仁酱", listOf("almond butter", "Almond butter", "杏仁醬"), "nutSeed", "treeNut", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("cashew-butter", "腰果酱", listOf("cashew butter", "Cashew butter", "腰果醬"), "nutSeed", "treeNut", false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("walnut-oil", "核桃油", listOf("Walnut oil"), "oil", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("flaxseed-oil", "亚麻籽油", listOf("Flaxseed oil", "亞麻籽油"), "oil", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("perilla-seed-oil", "紫苏籽油", listOf("Perilla seed oil", "紫蘇籽油"), "oil", null, false, false, false, "recordOnly", true, 1),

        SolidFoodDefinition("napa-cabbage-baby", "娃娃菜", listOf("Baby napa cabbage"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("lettuce", "生菜", listOf("Lettuce"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("crown-daisy", "茼蒿", listOf("Crown daisy", "蓬蒿"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("loofah", "丝瓜", listOf("Loofah", "絲瓜"), "vegetable", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("mulberry", "桑葚", listOf("Mulberry", "桑椹"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("prune", "西梅", listOf("Prune", "西梅泥"), "fruit", null, false, false, false, "recordOnly", true, 1),
        SolidFoodDefinition("mandarin-fish", "桂鱼", listOf("Mandarin fish", "鳜鱼", "鱖魚", "桂魚"), "meatFishEgg", "fish", false, false, false, "recordOnly", true, 1)
    )

    /**
     * Kept as an ordered list of key-to-label pairs rather than a map, so the order written here
     * is preserved. Finding a label means scanning for the pair whose first equals the key. A list
     * would also accept a repeated key without complaint, whereas mapOf keeps only the last one.
     * For example, "dairy" maps to "奶制品" and is used by yogurt, cheese and cottage-cheese. "oil"
     * is used only by the walnut, flaxseed and perilla seed entries. "other" is last and no food
     * in items uses it, so it has no members here.
     */
    val categories: List<Pair<String, String>> = listOf(
        "grain" to "谷物",
        "vegetable" to "蔬菜",
        "fruit" to "水果",
        "meatFishEgg" to "肉鱼蛋",
        "dairy" to "奶制品",
        "legumeSoy" to "豆类",
        "nutSeed" to "坚果种子",
        "oil" to "食用油",
        "other" to "其他"
    )

    /**
     * Keys match the allergen argument of the foods. Foods passing null for that argument, such as
     * pea, chickpea, lentil or kidney-bean, have no entry here by design of the data. mapOf keeps
     * insertion order when iterated, and Map.get returns null for a key that is not listed. For
     * example, shrimp, oyster and scallop all carry "shellfish", which maps to "虾贝类". Tofu and
     * edamame both carry "soy". No food uses "other", and every other key is used by at least one
     * food, for instance "sesame" by the sesame entry only.
     */
    val allergenLabels: Map<String, String> = mapOf(
        "egg" to "鸡蛋",
        "peanut" to "花生",
        "milk" to "奶类",
        "wheat" to "小麦",
        "soy" to "大豆",
        "fish" to "鱼",
        "shellfish" to "虾贝类",
        "sesame" to "芝麻",
        "treeNut" to "树坚果",
        "other" to "其他需观察"
    )

    /**
     * Each amount has a camelCase key, a Chinese label and an alias list. Every alias list
     * contains its own label verbatim plus one English phrase. oneToTwoSpoons and fewBites also
     * add a traditional-character form. The dash in "1–2" is an en dash, not a hyphen-minus. So
     * "1-2勺" typed with a hyphen is not equal to the label or to any alias, and an exact
     * comparison would miss it. The list keeps the written order from small through oneBowl.
     */
    val amounts: List<SolidFoodAmount> = listOf(
        SolidFoodAmount("small", "少量", listOf("Small amount", "少量")),
        SolidFoodAmount("oneToTwoSpoons", "1–2勺", listOf("1–2 spoonfuls", "1–2勺", "一两勺", "一兩勺")),
        SolidFoodAmount("fewBites", "几口", listOf("A few bites", "几口", "幾口")),
        SolidFoodAmount("halfBowl", "半碗", listOf("Half a bowl", "半碗")),
        SolidFoodAmount("oneBowl", "一碗", listOf("One bowl", "一碗"))
    )
}
