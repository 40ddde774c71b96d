/*
 * Builds one index-deletion znode path as index@topic beneath the delete_indexes parent.
 */
package kafka.zk

object DeleteIndexZNode {
  def path(topic: String, index: String): String = DeleteIndexesZNode.path + s"/${index}@${topic}"
}
