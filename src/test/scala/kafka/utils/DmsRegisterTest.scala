/*
 * Runs DmsRegister.main on properties written to a temp file and checks the znodes it creates in
 * an in-JVM ZooKeeper. The chroot comes from dms.zookeeper.connect, and the cluster id from
 * dms.clusterId. The broker id is taken from meta.properties in the first log dir.
 */
package kafka.utils

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Properties

import kafka.TestZooKeeper
import kafka.zk.KafkaZkClient
import org.apache.kafka.common.utils.Time
import org.junit.jupiter.api.Assertions.{assertFalse, assertThrows, assertTrue}
import org.junit.jupiter.api.Test

class DmsRegisterTest {
  private def register(settings: (String, String)*): Unit = {
    val logDir = Files.createTempDirectory("log").toFile
    // Only the first log dir gets meta.properties, which gives broker id 7.
    Files.write(new File(logDir, "meta.properties").toPath, "version=0\nbroker.id=7\n".getBytes(StandardCharsets.UTF_8))
    val props = new Properties()
    props.put("log.dirs", s"$logDir,${Files.createTempDirectory("log")}")
    // Never contacted; the value only appears as data in the cluster record.
    props.put("zookeeper.connect", "meta:2181/kafka")
    props.put("dms.clusterId", "c1")
    // Given settings are applied after the defaults, so they can replace them, as log.dirs does in
    // the refusal test.
    settings.foreach { case (key, value) => props.put(key, value) }
    val file = File.createTempFile("server", ".properties")
    val out = new FileOutputStream(file)
    try props.store(out, null) finally out.close()
    DmsRegister.main(Array(file.getPath))
  }

  private def data(zk: TestZooKeeper, path: String): Option[String] = {
    val client = KafkaZkClient(zk.connect, false, 30000, 30000, 10, Time.SYSTEM)
    // Gives the node's data as UTF-8 text, or None when the node does not exist.
    try client.getDataAndVersion(path)._1.map(new String(_, StandardCharsets.UTF_8)) finally client.close()
  }

  @Test
  def writesClusterAndBrokerUnderTheChroot(): Unit = {
    val zk = new TestZooKeeper
    try {
      register("dms.register.enable" -> "true", "dms.zookeeper.connect" -> s"${zk.connect}/dms",
        "listeners" -> "PLAINTEXT://:9092,SASL_SSL://:9093,SSL://:9094")
      val cluster = data(zk, "/dms/clusters/c1").get
      // The redeliver server string is the metadata connect string with "_redeliver" appended to
      // its chroot.
      Seq(""""id":"c1"""", """"metaServers":"meta:2181/kafka"""", """"dlIndexServers":"meta:2181/kafka"""",
        """"redeliverIndexServers":"meta:2181/kafka_redeliver"""", """"dmsClusterType":"dms_cloud"""")
        .foreach(field => assertTrue(cluster.contains(field), cluster))
      val broker = data(zk, "/dms/clusters/c1/brokers/7").get
      assertTrue(broker.contains(""""id":"7""""), broker)
      // The SASL_SSL listener is left out of the broker record.
      assertTrue(broker.contains(""""listeners":"PLAINTEXT://:9092,SSL://:9094""""), broker)
    } finally zk.close()
  }

  @Test
  def writesNothingWithoutRegisterEnable(): Unit = {
    val zk = new TestZooKeeper
    try {
      register("dms.zookeeper.connect" -> s"${zk.connect}/dms", "listeners" -> "PLAINTEXT://:9092")
      // Both the chroot and the root are checked, so a write that ignores the chroot would also
      // fail the test.
      assertFalse(data(zk, "/dms").isDefined)
      assertFalse(data(zk, "/clusters").isDefined)
    } finally zk.close()
  }

  @Test
  def onlySaslListenersOrMissingBrokerIdAreRefused(): Unit = {
    val zk = new TestZooKeeper
    try {
      // A configuration whose only listener uses SASL is refused with IllegalArgumentException.
      assertThrows(classOf[IllegalArgumentException], () => register("dms.register.enable" -> "true",
        "dms.zookeeper.connect" -> zk.connect, "listeners" -> "SASL_PLAINTEXT://:9092"))
      // The replacement log dir has no meta.properties, so there is no broker id, and
      // IllegalStateException follows.
      assertThrows(classOf[IllegalStateException], () => register("dms.register.enable" -> "true",
        "dms.zookeeper.connect" -> zk.connect, "listeners" -> "PLAINTEXT://:9092", "log.dirs" -> Files.createTempDirectory("log").toString))
      assertFalse(data(zk, "/clusters/c1/brokers/null").isDefined)
    } finally zk.close()
  }
}
