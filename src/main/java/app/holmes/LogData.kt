/*
 * A buffered log record replayed through holmesLog, with value semantics written by hand. toString
 * lists every field, and equals and hashCode use all seven fields, so two records with the same
 * content are equal.
 */
package app.holmes

class LogData(
        val module: String?,
        val category: String?,
        val level: HolmesLevel,
        val codeFile: String?,
        val lineNumber: Int?,
        val method: String?,
        val message: String?
) : HolmesEntry() {

    /**
     * Builds text such as "LogData(module=m, category=null, ...)", with null fields printed as
     * null.
     */
    override fun toString(): String {
        return StringBuilder().apply {
            append("LogData")
            append("(module=").append(module)
            append(", category=").append(category)
            append(", level=").append(level)
            append(", codeFile=").append(codeFile)
            append(", lineNumber=").append(lineNumber)
            append(", method=").append(method)
            append(", message=")
            append(message).append(')')
        }.toString()
    }


    /**
     * Fields are compared with ==, so two null values count as a match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is LogData) {
            return false
        }

        if (module != other.module) return false
        if (category != other.category) return false
        if (level != other.level) return false
        if (codeFile != other.codeFile) return false
        if (lineNumber != other.lineNumber) return false
        if (method != other.method) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a nullable value gives 0 for null, so a null field adds 0 before
        // the next multiply by 31.
        var hash = module.hashCode()
        hash = hash * 31 + category.hashCode()
        hash = hash * 31 + level.hashCode()
        hash = hash * 31 + codeFile.hashCode()
        hash = hash * 31 + lineNumber.hashCode()
        hash = hash * 31 + method.hashCode()
        hash = hash * 31 + message.hashCode()
        return hash
    }
}
