/*
 * Gives the delete_indexes parent znode path, appended to the admin znode path.
 */
package kafka.zk

object DeleteIndexesZNode {
  def path: String = AdminZNode.path + "/delete_indexes"
}
