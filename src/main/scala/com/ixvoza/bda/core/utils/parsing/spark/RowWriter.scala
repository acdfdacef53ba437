/*
 * Writes an RDD of generic Rows as Snappy-compressed Parquet against an explicit schema, enabling
 * Hive support only when the builder accepts it.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, SparkSession}

object RowWriter {

  def saveAsParquetFile(rdd: RDD[Row], path: String, schema: StructType, saveMode: String, partitions: String*): Unit = {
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
    // The schema must match each Row's field order and types; every partition column must be a
    // field name in that schema.
    sparkSession.
      createDataFrame(rdd, schema).
      write.
      mode(saveMode).
      partitionBy(partitions: _*).
      parquet(path)
  }

}
