/*
 * Names and keys for the selected sea area, all derived from the ordinal of seaArea. seaArea must
 * be assigned before any lazy property is first read, and each lazy value is fixed on that first
 * read, so assigning seaArea again afterwards does not change them.
 */
package encryption.navtech.co.uk.common

import encryption.navtech.co.uk.istreams_kotlin_flavours.SeaArea

object MetaData {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException, including
     * indirectly through the lazy properties below.
     */
    lateinit var seaArea: SeaArea

    var titlesArray = arrayOf("Channel Islands", "North Sea", "Solent", "English Channel", "Portland", "Thames Estuary",
            "Dover Strait", "Irish Sea", "Lyme Bay", "West Country", "Lands End", "West Scotland",
            "North Sea East", "Reeve Fowkes", "Winning Tides", "North Sea NW", "Orkney Islands", "Bristol Channel")

    /**
     * One row per SeaArea ordinal (18 rows, the same count as titlesArray); only column 0 is read
     * here, and column 1 is empty for single-prefix areas.
     */
    private var imagePrefixArray = arrayOf(
            arrayOf("np264", "Ald_"),
            arrayOf("np251", ""),
            arrayOf("np337_w_", "np337_e_"),
            arrayOf("np250_w_", "np250_e_"),
            arrayOf("np257", ""),
            arrayOf("np249", ""),
            arrayOf("np233", ""),
            arrayOf("np256", ""),
            arrayOf("np263", ""),
            arrayOf("np254", ""),
            arrayOf("np255", ""),
            arrayOf("np218_n_", "np218_s_"),
            arrayOf("np253", ""),
            arrayOf("rf", ""),
            arrayOf("W", "E"),
            arrayOf("np252", ""),
            arrayOf("np209_o_", "np209_h_"),
            arrayOf("np258", "")
    )

    /**
     * For example, ordinal 3 gives "db_ref_3".
     */
    val Database_Prefix: String by lazy {
        "db_ref_" + seaArea.ordinal.toString()
    }

    val avgNeapsRange: String by lazy {
        "avg_neaps_range" + seaArea.ordinal.toString()
    }

    val avgSpringsRange: String by lazy {
        "avg_springs_range" + seaArea.ordinal.toString()
    }

    val imagePrefix_main: String by lazy {
        // An ordinal above 17 would index past the last row and throw.
        imagePrefixArray[seaArea.ordinal][0]
    }
}
