/*
 * An end-to-end test with a real ZooKeeper in this JVM and two brokers. First keytool builds an
 * SSL keystore and truststore. Broker 1 starts through DmsKafka.start while broker 2 is created
 * but held back, so broker 1 first runs alone. The test then checks the log, the
 * topic_partitions.csv written by broker 1's reporter, and the mq_metrics topic with its records.
 */
package kafka

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Duration
import java.util.{Collections, Properties}

import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.clients.admin.{AdminClient, NewTopic}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.config.ConfigResource
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Utils
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DmsKafkaTest {
  /**
   * A new temp directory for each test instance holds the stores, both brokers' log dirs and the
   * metrics output.
   */
  private val dir = Files.createTempDirectory("dms").toFile
  private val output = new File(dir, "metrics")

  private def keytool(args: String*): Unit = {
    val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    // Uses the keytool of the running JDK, and fails the test on a non-zero exit code.
    assertEquals(0, new ProcessBuilder((keytool +: args): _*).inheritIO().start().waitFor())
  }

  private def brokerProps(zk: TestZooKeeper, id: Int): Properties = {
    val props = Utils.loadProps("config/server.properties")
    props.put("broker.id", id.toString)
    // Port 0 lets each listener bind a free port; the client later reads the bound port back from
    // the server.
    props.put("listeners", "PLAINTEXT://127.0.0.1:0,SSL://127.0.0.1:0")
    props.put("log.dirs", new File(dir, s"log$id").getPath)
    props.put("zookeeper.connect", zk.connect)
    props.put("ssl.keystore.location", new File(dir, "broker.p12").getPath)
    props.put("ssl.truststore.location", new File(dir, "truststore.jks").getPath)
    // The first name matches no class, so the log must show its failure while the second reporter
    // still writes the CSV.
    props.put("metrics.polling.reporters", "kafka.metrics.report.NoSuchReporter,kafka.metrics.report.TopicPartitionsReporter")
    props.put("metrics.polling.output.dir", output.getPath)
    props.put("metrics.polling.interval.ms", "1000")
    // The offsets topic needs both brokers, so the consumer group at the end works only after
    // broker 2 has started.
    props.put("offsets.topic.replication.factor", "2")
    props
  }

  /**
   * Reads the whole file named by the org.slf4j.simpleLogger.logFile system property, which must
   * be set for this test.
   */
  private def log = new String(Files.readAllBytes(new File(System.getProperty("org.slf4j.simpleLogger.logFile")).toPath), StandardCharsets.UTF_8)

  /**
   * Re-evaluates the by-name value every 500 ms until it gives Some or 60 s pass, then returns the
   * content or fails naming what was awaited.
   */
  private def eventually[T](what: String)(value: => Option[T]): T = {
    val deadline = System.currentTimeMillis + 60000
    var result = value
    while (result.isEmpty && System.currentTimeMillis < deadline) {
      Thread.sleep(500)
      result = value
    }
    result.getOrElse(throw new AssertionError(s"no $what within 60 s"))
  }

  @Test
  def startedBrokerReportsPartitionsAndMetrics(): Unit = {
    val store = new File(dir, "broker.p12").getPath
    keytool("-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
      "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit", "-keypass", "changeit")
    keytool("-exportcert", "-alias", "broker", "-keystore", store, "-storepass", "changeit", "-file", s"$dir/broker.crt")
    keytool("-importcert", "-noprompt", "-alias", "broker", "-file", s"$dir/broker.crt", "-storetype", "JKS",
      "-keystore", s"$dir/truststore.jks", "-storepass", "changeit")

    val zk = new TestZooKeeper
    val other = new KafkaServer(KafkaConfig.fromProps(brokerProps(zk, 2)))
    val started = DmsKafka.start(brokerProps(zk, 1))
    val clientProps = new Properties()
    clientProps.put("bootstrap.servers", s"127.0.0.1:${started.socketServer.boundPort(started.config.interBrokerListenerName)}")
    val admin = AdminClient.create(clientProps)
    try {
      // Alone, the started broker can't create mq_metrics with replication factor 2; its reporter tries again.
      eventually("failed creation of mq_metrics")(Some(log).filter(_.contains("InvalidReplicationFactorException")))
      other.startup()
      admin.createTopics(Collections.singleton(new NewTopic("orders", 2, 2.toShort)
        .configs(Collections.singletonMap("retention.ms", "3600000")))).all.get
      // Waits until every partition has a leader, then keeps the ids of the partitions broker 2
      // leads; with partition 1 led by broker 2, the set is {"1"}.
      val followed = eventually("leaders of orders") {
        val partitions = admin.describeTopics(Collections.singleton("orders")).all.get.get("orders").partitions.asScala
        if (partitions.exists(_.leader == null)) None
        else Some(partitions.filter(_.leader.id == 2).map(_.partition.toString).toSet)
      }

      val csv = new File(output, "topic_partitions.csv")
      val rows = eventually("orders rows in topic_partitions.csv") {
        // The -1 limit keeps empty trailing fields. Polling goes on until some row holds "orders",
        // since the file can exist before that topic is reported.
        Some(csv).filter(_.exists).map(file => new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8))
          .map(_.split("\n").toList.map(_.split(",", -1).toList)).filter(_.exists(_.contains("orders")))
      }
      val header = rows.head
      // The first row is the header, and each data row becomes a column-name-to-value map.
      val orders = rows.tail.filter(_.nonEmpty).map(row => header.zip(row).toMap).filter(_("TopicName") == "orders")
      // Broker 1's CSV must list exactly the orders partitions whose leader is broker 2, and none
      // of those it leads itself.
      assertEquals(followed, orders.map(_("PartitionId")).toSet)
      orders.foreach { row =>
        assertEquals("2", row("LeaderId"))
        // Replica ids are joined with "/".
        assertEquals(Set("1", "2"), row("ReplicaIds").split("/").toSet)
        // The value comes from the retention.ms given when orders was created.
        assertEquals("3600000", row("RetentionTime"))
      }
      assertTrue(log.contains("failed to create reporter: kafka.metrics.report.NoSuchReporter"))

      val metrics = eventually("topic mq_metrics") {
        Some(admin.listTopics.names.get).filter(_.contains("mq_metrics"))
          .map(_ => admin.describeTopics(Collections.singleton("mq_metrics")).all.get.get("mq_metrics"))
      }
      assertEquals(3, metrics.partitions.size)
      val topicResource = new ConfigResource(ConfigResource.Type.TOPIC, "mq_metrics")
      // Checks the retention that the reporter sets when it creates mq_metrics.
      assertEquals("1800000", admin.describeConfigs(Collections.singleton(topicResource)).all.get.get(topicResource).get("retention.ms").value)

      clientProps.put("auto.offset.reset", "earliest")
      clientProps.put("group.id", "test")
      val consumer = new KafkaConsumer(clientProps, new StringDeserializer, new StringDeserializer)
      try {
        consumer.subscribe(Collections.singleton("mq_metrics"))
        // An empty poll gives None, so this retries until a record arrives and then takes that
        // record's value.
        val record = eventually("record in mq_metrics")(consumer.poll(Duration.ofSeconds(1)).asScala.headOption).value
        // sys.env throws if HOSTING_SERVER_IP is unset; the JSON record must begin with that host
        // IP.
        assertTrue(record.startsWith(s"""{"hostIp":"${sys.env("HOSTING_SERVER_IP")}","""), record)
        assertTrue(record.contains(""""BytesInPerSec":"""), record)
      } finally consumer.close()
    } finally {
      // ZooKeeper is closed last, after both brokers that use it.
      admin.close()
      started.shutdown()
      other.shutdown()
      zk.close()
    }
  }
}
