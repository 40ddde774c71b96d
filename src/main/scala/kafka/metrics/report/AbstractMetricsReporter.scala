/*
 * Appends metric rows to a CSV file in the directory given to init, while subclasses supply the
 * headers, the file name and collect. collectAndReport runs collect, then report, which calls
 * checkCapacity first. It then lazily opens an appending stream that writes the header row into a
 * new or empty file, and prints one line per row with columns in header order.
 */
package kafka.metrics.report

import kafka.utils.Logging

import java.io._
import java.util
import java.nio.file._

import scala.collection.mutable.ListBuffer

abstract class AbstractMetricsReporter extends Logging {
  /**
   * Written into a cell when the current row has no entry for that header.
   */
  val MISSING_COLUMN_VALUE = "-"
  private val MAX_FILE_SIZE = -1

  private var outputDir: File = null

  /**
   * Reused across reports until checkCapacity closes it and resets it to null, so the next write
   * reopens the file.
   */
  private var outputStream: PrintStream = null

  def getHeaders: List[String]
  def getMetricFileName: String
  def collect(): MetricsDatas

  def getOutFile(): File = new File(outputDir, getMetricFileName)

  def init(outputDir: File) : Unit = {
   this.outputDir = outputDir
  }

  private def joinString(delimiter: String, stringList: List[String]): String = {
    val joiner = new util.StringJoiner(delimiter)
    stringList.foreach(partStr => joiner.add(partStr))
    joiner.toString
  }

  private def getPrintStream(): PrintStream = {
    if (outputStream != null) {
      outputStream
    } else {
      val outFile = getOutFile
      var needWriteHeaders = false
      if (!outFile.exists()) {
        outFile.createNewFile()
        needWriteHeaders = true
      } else {
        needWriteHeaders = outFile.length() == 0
      }
      outputStream = new PrintStream(new FileOutputStream(outFile, true))
      if (needWriteHeaders) {
        outputStream.println(joinString(",",  getHeaders))
      }
      outputStream
    }
  }

  /**
   * A value with a comma is wrapped in double quotes, so a,b becomes "a,b"; other values pass
   * through unchanged.
   */
  private def toCsvFieldValue(originalVal: String): String = {
    if (!originalVal.contains(",")) {
      return originalVal
    }
    return "\"" + originalVal + "\""
  }

  // Rolls the output file over to "<name>.1" once it has reached MAX_FILE_SIZE
  def checkCapacity: Unit = {
    val outFile = getOutFile
    if (outFile.exists() && outFile.length() >= MAX_FILE_SIZE) {
      if (outputStream != null) {
        try {
          outputStream.close()
          outputStream = null
        } catch {
          case ex: Throwable => {
            error("close stream exception occur: ex ", ex)
          }
        }
      }

      val targetPath = Paths.get(getOutFile.getParent, getOutFile.getName + ".1")
      Files.move(getOutFile.toPath, targetPath, StandardCopyOption.REPLACE_EXISTING)
    }
  }

  private def report(mDatas: MetricsDatas): Unit = {
    checkCapacity
    var hasReportedData: Boolean = false;
    while (mDatas.nextRow) {
      hasReportedData = true;
      val csvColumnValues = new ListBuffer[String]()
      getHeaders.foreach(columnName => csvColumnValues += toCsvFieldValue(mDatas.getColumnValue(columnName, MISSING_COLUMN_VALUE)))
      getPrintStream.println(joinString(",", csvColumnValues.toList))
    }

    // A blank line follows each non-empty batch; an empty batch writes nothing.
    if (hasReportedData) {
      getPrintStream.println()
    }
  }

  def collectAndReport(): Unit = {
    try {
      report(collect)
    } catch {
      // Failures from collect or writing are logged and not rethrown.
      case ex: Throwable => {
        error("collect exception occur: ex ", ex)
      }
    }
  }
}
