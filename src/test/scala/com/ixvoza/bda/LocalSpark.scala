package com.ixvoza.bda

import org.apache.spark.sql.SparkSession

/** One local Hive-enabled Spark session for all the tests of a run (the programs' YarnSpark gets it too). */
object LocalSpark {
  lazy val session: SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("bda-core-tests")
    .config("spark.ui.enabled", "false")
    .config("spark.sql.shuffle.partitions", "2")
    .config("spark.sql.warehouse.dir", "target/spark-warehouse")
    .config("spark.hadoop.javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=target/metastore_db;create=true")
    .enableHiveSupport()
    .getOrCreate()
}
