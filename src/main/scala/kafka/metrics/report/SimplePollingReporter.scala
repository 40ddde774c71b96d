/*
 * Runs a set of metrics reporters periodically on one daemon thread. start builds each reporter by
 * reflection from a class name, initialises it with outputDir, and then schedules this object at a
 * fixed rate. Each run calls collectAndReport on every reporter in turn. shutdown stops the
 * scheduler, and service stays null until start has run.
 */
package kafka.metrics.report

import java.io.File
import java.util.concurrent.{Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}

import org.apache.kafka.common.utils.KafkaThread

import scala.collection.mutable.ArrayBuffer
import kafka.utils.{CoreUtils, Logging}

class SimplePollingReporter(subReporter:Seq[String], outputDir:File) extends Runnable with Logging {
  private var service : ScheduledExecutorService = null
  private var reporters : ArrayBuffer[AbstractMetricsReporter] = new ArrayBuffer[AbstractMetricsReporter]()

  def start(period:Long, unit:TimeUnit):Unit = {
    warn(s"start SimplePollingReporter")
    if (subReporter.nonEmpty) {
      // Replaces any earlier list, so a second start does not keep the reporters from the first
      // one.
      reporters = new ArrayBuffer[AbstractMetricsReporter]()

      subReporter.foreach(reporterType => {
        try {
          val reporter = CoreUtils.createObject[AbstractMetricsReporter](reporterType)
          reporter.init(outputDir)
          reporters += reporter
        } catch {
          // A name whose class cannot be created, or whose init throws, is logged and never added;
          // the other names are still tried.
          case ex : Throwable => error(s"failed to create reporter: ${reporterType}", ex)
        }
      })
    }

    service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
      def newThread(runnable: Runnable): Thread = {
        new KafkaThread("kafka-polling-reporter", runnable, true)
      }
    })

    // The first run comes one period after start. Because the executor has a single thread, runs
    // never overlap, and a run that takes too long only delays the next one.
    service.scheduleAtFixedRate(this, period, period, unit)
  }

  def shutdown():Unit = {
    warn(s"shutdown SimplePollingReporter")
    service.shutdown()
  }

  override def run(): Unit = {
    reporters.foreach(reporter => {
      try {
        reporter.collectAndReport()
      } catch {
        // Catching here matters: an exception escaping run would cancel all later scheduled runs,
        // and one failing reporter would also skip those after it.
        case ex : Throwable => error(s"collectReport failed, ex: ", ex)
      }
    })
  }
}
