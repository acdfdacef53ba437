/*
 * Wraps an RDD of Spark Rows so toFileHdfs can pass it to SparkParser.fromRow, yielding FileHdfs
 * records.
 */
package com.ixvoza.bda.core.utils.hdfs.spark

import com.ixvoza.bda.core.utils.hdfs.FileHdfs
import com.ixvoza.bda.core.utils.parsing.spark.SparkParser
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

class FileHdfsRowReader(self: RDD[Row]) {

  def toFileHdfs: RDD[FileHdfs] = SparkParser.fromRow[FileHdfs](self)

}
