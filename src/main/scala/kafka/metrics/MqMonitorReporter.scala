/*
 * Samples a fixed set of broker metrics from the default Yammer registry on a timer and publishes
 * them as a single JSON-like string record to an internal topic. start schedules this object as
 * the task on one daemon thread. Each run does nothing until MetricsGlobals.instance is set. Once
 * it is set, a run lazily builds an SSL admin client and producer from the alive brokers'
 * endpoints, creates the topic if needed, then sends. The clients and the topic flag are kept
 * across runs, and shutdown stops the scheduler and closes and clears the clients.
 */
package kafka.metrics

import java.time.Duration
import java.util
import java.util.Properties
import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}

import com.yammer.metrics.Metrics
import com.yammer.metrics.core.{Gauge, Histogram, Meter}
import kafka.metrics.report.MetricsGlobals
import kafka.utils.Logging
import org.apache.kafka.clients.admin.{AdminClient, CreateTopicsOptions, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.errors.TopicExistsException
import org.apache.kafka.common.utils.KafkaThread
import scala.collection.JavaConverters._

class MqMonitorReporter extends Runnable with Logging {
  /**
   * Entries are compared with each registered metric's full MBean name, so every tag must match
   * exactly; for example, only the error=NONE series of ErrorsPerSec is picked up.
   */
  private val METRIC_MBEAN_LIST = List[String](
    "kafka.server:type=BrokerTopicMetrics,name=BytesOutPerSec",
    "kafka.server:type=BrokerTopicMetrics,name=BytesInPerSec",
    "kafka.server:type=BrokerTopicMetrics,name=MessagesInPerSec",
    "kafka.server:type=ReplicaManager,name=IsrShrinksPerSec",
    "kafka.server:type=ZooKeeperClientMetrics,name=ZooKeeperRequestLatencyMs",
    "kafka.network:type=RequestMetrics,name=RequestsPerSec,request=Produce",
    "kafka.network:type=RequestMetrics,name=RequestsPerSec,request=FetchConsumer",
    "kafka.network:type=RequestMetrics,name=TotalTimeMs,request=Produce",
    "kafka.network:type=RequestMetrics,name=ErrorsPerSec,request=Produce,error=NONE",
    "kafka.server:type=KafkaRequestHandlerPool,name=RequestHandlerAvgIdlePercent",
    "kafka.server:type=BrokerTopicMetrics,name=ReplicationBytesInPerSec",
    "kafka.server:type=BrokerTopicMetrics,name=ReplicationBytesOutPerSec",
    "kafka.controller:type=ControllerStats,name=LeaderElectionRateAndTimeMs")

  private val METRICS_TOPIC_NAME: String = "mq_metrics"
  private val PARTITION_NUM: Integer = 3
  /**
   * Retention in milliseconds, passed as the topic's retention.ms; 1800000 ms is 30 minutes.
   */
  private val METRICS_RETENTION_TIME: String = "1800000"

  private var service: ScheduledExecutorService = null
  /**
   * Set after the topic is found or created and never cleared here, so later runs skip the
   * listing.
   */
  private var metricTopicIsExist: Boolean = false
  private var adminClient: AdminClient = null
  private var kafkaProducer: KafkaProducer[String, String] = null

  def start(period: Long, unit: TimeUnit): Unit = {
    warn("start MqMonitorReporter")
    service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      override def newThread(runnable: Runnable): Thread =
        new KafkaThread("kafka-mq-monitor-reporter", runnable, true)
    })

    // The initial delay equals the period, so the first run comes one full period after start.
    service.scheduleAtFixedRate(this, period, period, unit)
  }

  def shutdown(): Unit = {
    warn("shutdown MqMonitorReporter")
    // Assumes start has already run, since service is only assigned there.
    service.shutdown();
    // The clients close without waiting, so sends still pending are dropped instead of holding up the
    // broker's shutdown.
    if (adminClient != null) adminClient.close(Duration.ZERO)
    if (kafkaProducer != null) kafkaProducer.close(Duration.ZERO)
    adminClient = null
    kafkaProducer = null
  }

  override def run(): Unit = {
    debug("start run mq monitor reporter.")
    if (MetricsGlobals.instance != null) {
      try {
        checkAndInitClient()

        if (!metricTopicIsExist) {
          createMetricTopic(METRICS_TOPIC_NAME)
        }

        sendMonitorData(METRICS_TOPIC_NAME)
      } catch {
        // Catching every Throwable keeps the fixed-rate task scheduled, because a run that throws
        // would stop all later runs.
        case e: Throwable =>
          error(s"exception in run mq monitor reporter.", e);
      }
    }
  }

  private def checkAndInitClient(): Unit = {
    // When only one client exists, the properties are rebuilt and only the missing client is
    // created.
    if (adminClient != null && kafkaProducer != null) {
      return
    }

    // Holds every endpoint of every alive broker; two brokers with two listeners each give four
    // host:port entries, and all of them are reached over SSL.
    var bootstrapServerList: scala.collection.mutable.ArrayBuffer[String] = scala.collection.mutable.ArrayBuffer()
    for (broker <- MetricsGlobals.instance.metadataCache.getAliveBrokers) {
      for (endPoint <- broker.endPoints) {
        bootstrapServerList.+=(endPoint.host + ":" + endPoint.port)
      }
    }

    val prop = new Properties()
    prop.put("bootstrap.servers", bootstrapServerList.mkString(","))
    prop.put("ssl.keystore.location", MetricsGlobals.instance.config.sslKeystoreLocation)
    prop.put("ssl.keystore.password", MetricsGlobals.instance.config.sslKeystorePassword)
    prop.put("ssl.key.password", MetricsGlobals.instance.config.sslKeyPassword)
    prop.put("ssl.truststore.location", MetricsGlobals.instance.config.sslTruststoreLocation)
    prop.put("ssl.truststore.password", MetricsGlobals.instance.config.sslTruststorePassword)
    prop.put("ssl.keystore.type", "PKCS12")
    prop.put("ssl.truststore.type", "JKS")
    prop.put("ssl.workkey.name", MetricsGlobals.instance.config.sslWorkkeyName)
    prop.put("security.protocol", "SSL")
    prop.put("ssl.enabled.protocols", "TLSv1.2")
    prop.put("ssl.cipher.suites", MetricsGlobals.instance.config.sslCipher.toArray.mkString(","))

    if (adminClient == null) {
      adminClient = AdminClient.create(prop)
    }

    if (kafkaProducer == null) {
      // The serializers are added after the admin client has been built, so only the producer is
      // given them.
      prop.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      prop.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
      kafkaProducer = new KafkaProducer[String, String](prop)
    }

  }

  private def createMetricTopic(metricsTopicName: String): Unit = {
    try {
      // Listing first avoids a create call when the topic is already there; get() blocks the
      // reporter thread until the answer comes.
      if (!adminClient.listTopics().names().get().contains(metricsTopicName)) {

        // Uses three partitions and takes its replication factor from the offsets topic setting.
        val topicEntity = new NewTopic(metricsTopicName, PARTITION_NUM, MetricsGlobals.instance.config.offsetsTopicReplicationFactor)
        val topicConfig = new util.HashMap[String, String]();
        topicConfig.put("retention.ms", METRICS_RETENTION_TIME)
        topicEntity.configs(topicConfig)

        adminClient.createTopics(List(topicEntity).asJavaCollection, new CreateTopicsOptions().timeoutMs(30000)).all().get()
      }
    } catch {
      // Only this exception is handled here; any other exception reaches run() before the flag is
      // set, so the next run lists and creates the topic again.
      case e: TopicExistsException =>
        warn("mq metrics topic existed.")
    }
    metricTopicIsExist = true
  }

  private def sendMonitorData(metricsTopicName: String): Unit = {
    debug("send monitor data")
    // sys.env throws if HOSTING_SERVER_IP is unset; run catches this, and nothing is sent that
    // run.
    val metricsData: scala.collection.mutable.StringBuilder = new StringBuilder(s"""{"hostIp":"${sys.env("HOSTING_SERVER_IP")}"""")
    Metrics.defaultRegistry().allMetrics().entrySet().stream()
      .filter((entry: util.Map.Entry[com.yammer.metrics.core.MetricName, com.yammer.metrics.core.Metric]) => {
        METRIC_MBEAN_LIST.contains(entry.getKey.getMBeanName)
      })
      .forEach((entry: util.Map.Entry[com.yammer.metrics.core.MetricName, com.yammer.metrics.core.Metric]) => {
        // A meter gives its one-minute rate, a histogram its max and a gauge its value; any other
        // type only logs a warning, so value is Unit.
        val value: Any = entry.getValue match {
          case meter: Meter =>
            meter.oneMinuteRate
          case histogram: Histogram =>
            histogram.max
          case gauge: Gauge[_] =>
            gauge.value()
          case _ =>
            warn(s"""Unexpected broker metric of class ${entry.getValue.getClass}""")
        }

        // The key is the metric's short name, so the Produce and FetchConsumer RequestsPerSec
        // series are both written under the key RequestsPerSec.
        metricsData.append(s""","${entry.getKey.getName}":$value""")
      })

    metricsData.append("}")

    // Unsupported metrics render as "()", which is reported as -1.0
    val metricRecord = new ProducerRecord[String, String](metricsTopicName, metricsData.toString.replace("()", "-1.0"))

    // The send is asynchronous and carries no key; a null metadata in the callback marks a failed
    // send.
    kafkaProducer.send(metricRecord, (metadata: RecordMetadata, exception: Exception) => {
      if (metadata != null) {
        debug("send success.")
      } else {
        error("send metrics failed, ", exception)
      }
    })
  }
}
