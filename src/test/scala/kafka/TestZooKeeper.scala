package kafka

import java.net.InetSocketAddress
import java.nio.file.Files

import org.apache.zookeeper.server.{ServerCnxnFactory, ZooKeeperServer}

/** The real ZooKeeper server from the zookeeper jar, run in this JVM on a free port. */
class TestZooKeeper extends AutoCloseable {
  private val dir = Files.createTempDirectory("zk").toFile
  private val factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100)
  factory.startup(new ZooKeeperServer(dir, dir, 500))
  val connect: String = s"127.0.0.1:${factory.getLocalPort}"

  override def close(): Unit = factory.shutdown()
}
