/*
 * Wraps an RDD of FileHdfs records so they can be written as Parquet through CaseClassWriter.
 */
package com.ixvoza.bda.core.utils.hdfs.spark

import com.ixvoza.bda.core.utils.hdfs.FileHdfs
import com.ixvoza.bda.core.utils.parsing.spark.CaseClassWriter
import org.apache.spark.rdd.RDD

import scala.reflect.runtime.universe._

class FileHdfsWriter(self: RDD[FileHdfs]) {

  def saveAsParquetFile(path: String): Unit = {
    // The save mode is fixed to "append" here, so callers of this method cannot choose another
    // mode.
    CaseClassWriter.saveAsParquetFile[FileHdfs](self, path, saveMode = "append")
  }

}
