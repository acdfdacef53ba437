/*
 * Checks that SparkParser.fromCsv splits an RDD of lines into parsed values and errors. It then
 * checks that CaseClassWriter and RowWriter write parquet partitioned by the named column, which
 * can be read back with the partition column still present.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import java.nio.file.Files

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.utils.hdfs.FileHdfs
import com.ixvoza.bda.core.utils.parsing.spark.ParsedItemsDsl._
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{IntegerType, StringType, StructField, StructType}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class SparkParserTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  @Test
  def parsesLinesIntoValuesAndErrorsAndWritesThemToParquet(): Unit = {
    // The first and third lines fill different optional fields, so both parse; "broken" should be
    // the only error.
    val lines = Seq("raw|es|a||1|csv|hdfs|a.csv||2020/01/06 10:00:00|2020/01/06 10:00:00|1", "broken",
      "raw|pt|b|||gz|hdfs|b.gz|2020/01/05 00:00:00|2020/01/06 10:00:00|2020/01/06 10:00:00|2")
    val parsed = SparkParser.fromCsv[FileHdfs](spark.sparkContext.parallelize(lines, 2))

    assertEquals(Seq("broken"), parsed.errors.map(_.line).collect().toSeq)
    val dir = Files.createTempDirectory("parsed")
    // Partitioning by opCo puts it in the directory names, yet the read-back below still selects
    // it as a column.
    CaseClassWriter.saveAsParquetFile(parsed.values, dir.resolve("files").toString, "overwrite", "opCo")
    assertEquals(Set(("es", "a.csv", 1L), ("pt", "b.gz", 2L)),
      spark.read.parquet(dir.resolve("files").toString).select("opCo", "name", "volumeBytes").as[(String, String, Long)].collect().toSet)

    val schema = StructType(Seq(StructField("name", StringType), StructField("day", IntegerType)))
    RowWriter.saveAsParquetFile(spark.sparkContext.parallelize(Seq(Row("x", 1), Row("y", 2))), dir.resolve("rows").toString, schema, "overwrite", "day")
    assertEquals(Set(("x", 1), ("y", 2)), spark.read.parquet(dir.resolve("rows").toString).as[(String, Int)].collect().toSet)
    // Partitioning rows by "day" creates one directory per value, so the row with day 2 lands
    // under day=2.
    assertTrue(Files.isDirectory(dir.resolve("rows/day=2")))
  }
}
