package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the tide table in use: one JSON row a day with the keys of the asset's header row (date
 * "d-MMM", tm1..tm4 "HHmm" GMT, ht1..ht4 metres; tm4/ht4 empty on three-tide days).
 */
class AppProperties private constructor() {
    var tableArray = JSONArray()

    /** Loads the asset "[dbName].csv", the table that Utils.paidUp chose. */
    fun loadTable(context: Context, dbName: String) {
        val lines = context.assets.open("$dbName.csv").bufferedReader().readLines().filter { it.isNotBlank() }
        val keys = lines.first().split(",")
        val table = JSONArray()
        for (line in lines.drop(1)) {
            val row = JSONObject()
            line.split(",").forEachIndexed { index, value -> row.put(keys[index], value) }
            table.put(row)
        }
        tableArray = table
    }

    companion object {
        private val instance = AppProperties()

        @JvmStatic
        fun getInstance(): AppProperties? = instance
    }
}
