/*
 * Tests the CSV output of AbstractMetricsReporter, including how each report rolls the previous
 * file aside, and the row rule of MetricsDatas.
 */
package kafka.metrics.report

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import org.junit.jupiter.api.Assertions.{assertEquals, assertFalse, assertThrows}
import org.junit.jupiter.api.Test

class MetricsReportTest {
  private def read(file: File) = new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8)

  @Test
  def batchesAreWrittenAsCsvAndRolled(): Unit = {
    // collect() returns whatever was assigned before each collectAndReport call.
    var batch: MetricsDatas = null
    val reporter = new AbstractMetricsReporter {
      override def getHeaders: List[String] = List("A", "B")
      override def getMetricFileName = "t.csv"
      override def collect(): MetricsDatas = batch
    }
    reporter.init(Files.createTempDirectory("csv").toFile)
    val out = reporter.getOutFile()
    val rolled = new File(out.getPath + ".1")

    batch = new MetricsDatas += Map("A" -> "1", "B" -> "x,y") += Map("A" -> "2")
    reporter.collectAndReport()
    // A value holding a comma is quoted, a missing column is written as "-", and each batch ends
    // with a blank line.
    assertEquals("A,B\n1,\"x,y\"\n2,-\n\n", read(out))

    batch = new MetricsDatas += Map("A" -> "3", "B" -> "4")
    reporter.collectAndReport()
    // Each report renames the current file to ".1" before writing. An empty batch rolls the file
    // as well but writes no new one.
    assertEquals("A,B\n1,\"x,y\"\n2,-\n\n", read(rolled))
    assertEquals("A,B\n3,4\n\n", read(out))

    batch = new MetricsDatas
    reporter.collectAndReport()
    assertEquals("A,B\n3,4\n\n", read(rolled))
    assertFalse(out.exists())
  }

  @Test
  def columnValueBeforeNextRowThrows(): Unit = {
    val datas = new MetricsDatas += Map("A" -> "1")
    // A column value can't be read before a row is selected.
    assertThrows(classOf[IllegalStateException], () => datas.getColumnValue("A", "-"))
  }
}
