/**
 * Holds a message, a success string and a RefPageDetailsResult, compared by value.
 */
data class RefPageDetailsModel(
    val message: String,
    val result: RefPageDetailsResult,
    val success: String
)
