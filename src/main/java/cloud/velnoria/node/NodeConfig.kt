/*
 * A value holding the control-plane URL, node id, account id and label.
 */
package cloud.velnoria.node

data class NodeConfig(
    val controlPlaneUrl: String,
    val nodeId: String,
    val accountId: String,
    val label: String,
)
