/*
 * Writes an RDD of case-class values as Snappy-compressed Parquet, with the schema derived from
 * the type's TypeTag, through a Spark session built on the RDD's own configuration.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession

import scala.reflect.runtime.universe.TypeTag

object CaseClassWriter {

  def saveAsParquetFile[T <: Product : TypeTag](rdd: RDD[T], path: String, saveMode: String, partitions: String*): Unit = {
    val builder = SparkSession
      .builder()
    try {
      builder.enableHiveSupport()
    } catch {
      case e: IllegalArgumentException ⇒ // Hive classes not found
    }
    val sparkConfig = rdd.sparkContext.getConf
    sparkConfig.set("spark.sql.parquet.compression.codec", "snappy")
    val sparkSession = builder.config(sparkConfig).getOrCreate()
    // saveMode is a Spark mode name such as overwrite or append; each partitions entry names a
    // column that becomes a directory level under path.
    sparkSession.createDataFrame(rdd).write.mode(saveMode).partitionBy(partitions: _*).parquet(path)
  }
}
