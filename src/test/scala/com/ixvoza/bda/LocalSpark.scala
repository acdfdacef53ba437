package com.ixvoza.bda

import org.apache.spark.sql.SparkSession

/** One local Spark session for all the tests of a run. */
object LocalSpark {
  lazy val session: SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("bda-core-tests")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .getOrCreate()
}
