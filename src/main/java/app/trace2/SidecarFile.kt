/*
 * Holds an extra file with its extension, content type and attribute name; toString prints them
 * under the QuabezoSidecarFile label.
 */
package app.trace2

import java.io.File

data class SidecarFile(
    val file: File,
    val extension: String,
    val contentType: String,
    val attributeName: String
) {
    override fun toString(): String =
        "QuabezoSidecarFile(file=$file, extension=$extension, contentType=$contentType, attributeName=$attributeName)"
}
