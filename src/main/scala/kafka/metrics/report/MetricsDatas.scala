/*
 * Holds metric rows as column-name maps with a forward-only cursor: add rows with +=, call nextRow
 * before each read, then getColumnValue reads the current row or returns the default.
 */
package kafka.metrics.report

import scala.collection.mutable.ArrayBuffer

class MetricsDatas {
  var curRowIndex: Int = -1
  var rowDatas = new ArrayBuffer[Map[String,String]]()

  def +=(row : Map[String,String]) : this.type = {
    rowDatas += row
    this
  }

  def nextRow(): Boolean = {
    curRowIndex = curRowIndex + 1
    curRowIndex < rowDatas.size
  }

  def getColumnValue(columnName: String, default: String): String = {
    if (curRowIndex < 0 || curRowIndex >= rowDatas.size) {
      throw new IllegalStateException(s"current row index $curRowIndex is illegal, rowdatas size ${rowDatas.size}")
    }

    rowDatas(curRowIndex).getOrElse(columnName, default)
  }
}
