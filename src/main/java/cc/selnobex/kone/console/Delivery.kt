/*
 * Holds one received configuration with its revisions, names and the Policy that applies to it.
 */
package cc.selnobex.kone.console

import kotlinx.serialization.json.JsonObject

class Delivery(
    val revision: String,
    val configRevision: String,
    val configName: String,
    val groupName: String,
    val config: JsonObject,
    val policy: Policy,
)
