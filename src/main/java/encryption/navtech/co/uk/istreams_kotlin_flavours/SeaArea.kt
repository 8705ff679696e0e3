package encryption.navtech.co.uk.istreams_kotlin_flavours

/**
 * The sea areas, in the order that MetaData's arrays are indexed by. Each names the reference port
 * whose high-water times its tide tables hold.
 */
enum class SeaArea(private val referencePort: String) {
    Channel_Islands("Devonport"), North_Sea("Sheerness"), Solent("Portsmouth"), English_Channel("Portsmouth"),
    Portland("Devonport"), Thames_Estuary("Sheerness"), Dover_Strait("Dover"), Irish_Sea("Devonport"),
    Lyme_Bay("Devonport"), West_Country("Devonport"), Lands_End("Devonport"), West_Scotland("Devonport"),
    North_Sea_East("Sheerness"), Reeve_Fowkes("Portsmouth"), Winning_Tides("Portsmouth"), North_Sea_NW("Sheerness"),
    Orkney("Sheerness"), Bristol_Channel("Devonport");

    fun databasePrefix(): String = referencePort
}
