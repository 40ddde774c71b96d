/*
 * Checks that DeleteIndexZNode.path joins index and topic with "@" under /admin/delete_indexes.
 */
package kafka.zk

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DeleteIndexZNodeTest {
  @Test
  def pathIsIndexAtTopicUnderDeleteIndexes(): Unit =
    assertEquals("/admin/delete_indexes/idx1@orders", DeleteIndexZNode.path("orders", "idx1"))
}
