/*
 * Starts a Kafka broker from a properties file and publishes the started broker's components in
 * MetricsGlobals.instance. It then starts a SimplePollingReporter and an MqMonitorReporter on the
 * same period, read from metrics.polling.interval.ms. The global is set only after startup(),
 * since the reporters read the broker's components through it. A JVM shutdown hook stops both
 * reporters and then the broker.
 */
package kafka

import java.io.File
import java.util.Properties
import java.util.concurrent.TimeUnit

import kafka.metrics.MqMonitorReporter
import kafka.metrics.report.{MetricsGlobals, SimplePollingReporter}
import kafka.server.{KafkaConfig, KafkaServer}
import org.apache.kafka.common.utils.{Time, Utils}

/**
 * Starts the broker from the server.properties named by the first argument, then the reporters that
 * read it through MetricsGlobals.
 */
object DmsKafka {
  def main(args: Array[String]): Unit = {
    // Needs the properties path as the first argument, and blocks the main thread until the broker
    // shuts down.
    start(Utils.loadProps(args(0))).awaitShutdown()
  }

  def start(props: Properties): KafkaServer = {
    val server = new KafkaServer(KafkaConfig.fromProps(props))
    server.startup()
    MetricsGlobals.instance = MetricsGlobals(server.replicaManager, server.adminManager, server.groupCoordinator,
      server.transactionCoordinator, server.kafkaController, server.zkClient, server.config.brokerId, server.config,
      server.metadataCache, server.metrics, server.quotaManagers, server.dataPlaneRequestProcessor.fetchManager,
      server.brokerTopicStats, server.clusterId, Time.SYSTEM, server.tokenManager, server.logManager)

    // The broker is already running here, so a missing or non-numeric interval makes start throw
    // while leaving that broker up.
    val period = props.getProperty("metrics.polling.interval.ms").toLong
    val outputDir = new File(props.getProperty("metrics.polling.output.dir"))
    outputDir.mkdirs()
    // Names are split on commas without trimming.
    val pollingReporter = new SimplePollingReporter(props.getProperty("metrics.polling.reporters").split(",").toSeq, outputDir)
    pollingReporter.start(period, TimeUnit.MILLISECONDS)
    val mqMonitorReporter = new MqMonitorReporter
    mqMonitorReporter.start(period, TimeUnit.MILLISECONDS)

    // The reporters are stopped before the broker whose components they read.
    Runtime.getRuntime.addShutdownHook(new Thread(() => {
      pollingReporter.shutdown()
      mqMonitorReporter.shutdown()
      server.shutdown()
    }))
    server
  }
}
