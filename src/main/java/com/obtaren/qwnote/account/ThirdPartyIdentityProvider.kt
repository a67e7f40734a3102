/*
 * Identity providers, each carrying a protocolValue string equal to its name.
 */
package com.obtaren.qwnote.account

enum class ThirdPartyIdentityProvider(val protocolValue: String) {
    GOOGLE("GOOGLE"),
    MICROSOFT("MICROSOFT"),
    APPLE("APPLE"),
}
