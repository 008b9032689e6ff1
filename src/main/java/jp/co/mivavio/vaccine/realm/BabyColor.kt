/*
 * Gives each selectable baby color a stored integer code, a style resource, a color resource and a
 * premium flag, with each constant overriding the three abstract members. Stored codes come back
 * through the companion valueOf(Int), which falls back to DEFAULT, and babyIconResource maps a
 * constant to its baby icon drawable. Ten constants are premium (ORANGE, CIDER, SUMIRE, FRAMINGO,
 * SPRING, SUMMER, AUTUMN, WINTER, FOREST, GRASS) and seven are not. The codes run from 0 to 16 in
 * declaration order, but lookups match on value, not on ordinal.
 */
package jp.co.mivavio.vaccine.realm

import jp.co.mivavio.vaccine.R

/**
 * valueOf(Int) matches against value, so existing codes must stay unique and unchanged. If two
 * constants shared a code, only the one declared first could be found.
 */
enum class BabyColor(val value: Int) {
    /**
     * valueOf also returns DEFAULT for any unknown code, so this constant doubles as the fallback
     * color.
     */
    DEFAULT(0) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme

        override fun themeColorResource(): Int = R.color.baby_color_pink
    },
    BLUE(1) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_BLUE

        override fun themeColorResource(): Int = R.color.baby_color_blue
    },
    GREEN(2) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_GREEN

        override fun themeColorResource(): Int = R.color.baby_color_green
    },
    YELLOW(3) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_YELLOW

        override fun themeColorResource(): Int = R.color.baby_color_yellow
    },
    GRAY(4) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_GRAY

        override fun themeColorResource(): Int = R.color.baby_color_gray
    },
    /**
     * ORANGE is the first premium constant. Premium and free colors are interleaved, not grouped
     * by code, so a code range cannot tell them apart; only isPremiumColor can.
     */
    ORANGE(5) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_ORANGE

        override fun themeColorResource(): Int = R.color.baby_color_orange
    },
    CIDER(6) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_CIDER

        override fun themeColorResource(): Int = R.color.baby_color_cider
    },
    SUMIRE(7) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_SUMIRE

        override fun themeColorResource(): Int = R.color.baby_color_sumire
    },
    /**
     * GRAPE sits among the premium constants, yet it reports isPremiumColor as false.
     */
    GRAPE(8) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_GRAPE

        override fun themeColorResource(): Int = R.color.baby_color_grape
    },
    FRAMINGO(9) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_FRANINGO

        override fun themeColorResource(): Int = R.color.baby_color_framingo
    },
    SPRING(10) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_SPRING

        override fun themeColorResource(): Int = R.color.baby_color_spring
    },
    SUMMER(11) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_SUMMER

        override fun themeColorResource(): Int = R.color.baby_color_summer
    },
    AUTUMN(12) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_AUTUMN

        override fun themeColorResource(): Int = R.color.baby_color_autumn
    },
    WINTER(13) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_WINTER

        override fun themeColorResource(): Int = R.color.baby_color_winter
    },
    FOREST(14) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_FOREST

        override fun themeColorResource(): Int = R.color.baby_color_forest
    },
    GRASS(15) {
        override val isPremiumColor: Boolean
            get() = true

        override fun theme(): Int = R.style.AppTheme_GRASS

        override fun themeColorResource(): Int = R.color.baby_color_grass
    },
    /**
     * CLASSIC has its own theme and color resource, but in babyIconResource it shares the pink
     * icon with DEFAULT.
     */
    CLASSIC(16) {
        override val isPremiumColor: Boolean
            get() = false

        override fun theme(): Int = R.style.AppTheme_CLASSIC

        override fun themeColorResource(): Int = R.color.baby_color_classic
    };

    /**
     * Every constant supplies its own value for these three members, so a new constant must
     * override all of them or the enum will not compile.
     */
    abstract val isPremiumColor: Boolean
    /**
     * theme() returns a style resource id and themeColorResource() returns a color resource id,
     * both from the generated R class.
     */
    abstract fun theme(): Int
    abstract fun themeColorResource(): Int

    companion object {

        /**
         * 与えたvalue値からconstantsを作成する
         *
         * @param value 色種別value
         * @return BabyColors
         */
        @JvmStatic
        fun valueOf(value: Int): BabyColor {
            // Scans the constants in declaration order and returns the first one whose code
            // matches. For example, 9 gives FRAMINGO, while -1 or 17 matches nothing and falls
            // through to DEFAULT, so this never throws and never returns null.
            for (color in values()) {
                if (color.value == value) {
                    return color
                }
            }
            return DEFAULT
        }

        /**
         * The when is an expression over every constant with no else branch, so adding a constant
         * without an icon here stops compilation. Drawable names do not always echo constant
         * names; for example, YELLOW maps to babyicon_olive and CIDER to babyicon_aqua.
         */
        fun babyIconResource(color: BabyColor): Int {
            return when (color) {
                DEFAULT -> R.drawable.babyicon_pink
                ORANGE -> R.drawable.babyicon_orange
                BLUE -> R.drawable.babyicon_blue
                GREEN -> R.drawable.babyicon_green
                YELLOW -> R.drawable.babyicon_olive
                CIDER -> R.drawable.babyicon_aqua
                SUMIRE -> R.drawable.babyicon_lavender
                GRAPE -> R.drawable.babyicon_purple
                FRAMINGO -> R.drawable.babyicon_coral
                SPRING -> R.drawable.babyicon_lpink
                SUMMER -> R.drawable.babyicon_sky
                AUTUMN -> R.drawable.babyicon_red
                WINTER -> R.drawable.babyicon_winter
                FOREST -> R.drawable.babyicon_dgreen
                GRASS -> R.drawable.babyicon_lgreen
                CLASSIC -> R.drawable.babyicon_pink
                GRAY -> R.drawable.babyicon_gray
            }
        }
    }
}
