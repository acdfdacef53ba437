/*
 * Turns binary files, read as (path, stream) pairs, into a DataFrame of NetCam records. Each
 * file's bytes are read whole, cut into consecutive 22-byte chunks, and each chunk becomes one Row
 * through NetCamRecordParser, paired with that parser's schema. The field-name constants are the
 * column names that the other NetCam services select and join on.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import org.apache.spark.input.PortableDataStream
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

object NetCamDfService {

  val IdxMetricField = "IdxMetric"
  val IdxResourceField = "IdxResource"
  val DateField = "Date"
  val ValueField = "Value"
  val PollIDField = "PollID"
  val YearField = "year"
  val MonthField = "month"
  val DayField = "day"
  val HourField = "hour"

  // Size in bytes of a single fixed-length NetCam record
  private val TotalRecordNumBytes = 22

  def dataFrame(sqlContext: SQLContext, binaryFileRdd: RDD[_]): DataFrame = {
    sqlContext.createDataFrame(
      netCamRecordsRDD(binaryFileRdd),
      NetCamRecordParser.schema)
  }

  private def netCamRecordsRDD(binaryFileRdd: RDD[_]): RDD[Row] = {
    groupByRecord(byteArrayRDD(binaryFileRdd))
      .map(rowArray => NetCamRecordParser.row(rowArray))
  }

  private def groupByRecord(arrayRdd: RDD[Array[Byte]]): RDD[Array[Byte]] = {
    // A 44-byte file gives two records, and any trailing bytes short of 22 become a shorter final
    // chunk.
    arrayRdd.flatMap(bytesArray => bytesArray.grouped(TotalRecordNumBytes).toList)
  }

  private def byteArrayRDD(binaryFileRdd: RDD[_]) : RDD[Array[Byte]] = {
    // Only elements that are a String paired with a PortableDataStream match; any other element
    // throws a MatchError when the job runs.
    binaryFileRdd.map { case (_: String, dataStream : PortableDataStream ) =>
      dataStream.toArray()
    }
  }
}
