/*
 * Tests the DataFrame helpers of UtilsDsl. One test writes parquet partitioned by year, month and
 * day, reads a period back and keeps the nearest snapshot per key. Another builds a folder with a
 * parquet directory, a filtered directory, a plain file and a directory of text files, then checks
 * how checkPathFilesSize classifies each entry and that it compacts only the parquet directory.
 */
package com.ixvoza.bda.core.utils.df.spark

import java.nio.file.{Files, Path}

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.utils.df.spark.UtilsDsl._
import com.ixvoza.bda.core.utils.df.{FilteredDirectory, NotADirectory, NotAParquetDirectory, Repartitioned}
import org.apache.spark.sql.functions.col
import org.junit.Assert.assertEquals
import org.junit.Test

class UtilsDslTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  @Test
  def readsThePeriodAndKeepsTheNearestSnapshotPerKey(): Unit = {
    val base = Files.createTempDirectory("period").resolve("data").toString
    // The rows fall on days 1, 3, 3 and 9, and k1 appears on days 1, 3 and 9.
    Seq(("k1", "old", 2020, 1, 1), ("k1", "new", 2020, 1, 3), ("k2", "only", 2020, 1, 1), ("k1", "late", 2020, 1, 9))
      .toDF("key", "value", "year", "month", "day").write.partitionBy("year", "month", "day").parquet(base)

    val period = spark.sqlContext.readFromPeriod(base, "2020/01/03", 2)
    // Three rows come back: the ones from days 1 and 3, without the day-9 row.
    assertEquals(3, period.count())

    val nearest = period.filterByDate(2020, 1, 3, col("key"))
      .select("key", "value", "day_orig", "day").as[(String, String, Int, Int)].collect().toSet
    // k1 keeps its day-3 value and k2 its only, day-1 value. day_orig is the snapshot's day and
    // day is the requested day, 3.
    assertEquals(Set(("k1", "new", 3, 3), ("k2", "only", 1, 3)), nearest)
  }

  @Test
  def findsAndRepartitionsDirectoriesOfSmallFiles(): Unit = {
    val base = Files.createTempDirectory("repartition")
    val good = base.resolve("good").toString
    (1 to 40).toDF("n").repartition(4).write.parquet(good)
    val skipped = base.resolve("skipme").toString
    (1 to 40).toDF("n").repartition(4).write.parquet(skipped)
    Files.createDirectories(base.resolve(".Trash"))
    Files.write(base.resolve("note.txt"), "x".getBytes)
    val bad: Path = Files.createDirectories(base.resolve("bad"))
    (1 to 3).foreach(i => Files.write(bad.resolve(s"f$i.txt"), "text".getBytes))

    // The arguments are a size threshold of 1.0 and a regex that matches skipme and .Trash, and no
    // shuffle is asked for.
    val result = spark.sqlContext.checkPathFilesSize(base.toString, 1.0, "skipme|.Trash", shuffle = false)

    assertEquals(Set(s"$base/good" -> Repartitioned, s"$base/.Trash" -> FilteredDirectory, s"$base/skipme" -> FilteredDirectory, s"$base/note.txt" -> NotADirectory,
      s"$base/bad" -> NotAParquetDirectory), result.toSet)
    // good is compacted from 4 part files to 1, while skipme, being filtered, keeps its 4.
    assertEquals(List(1, 4), List(good, skipped).map(new java.io.File(_).list().count(_.startsWith("part-"))))
    // Compacting keeps the same 40 values.
    assertEquals((1 to 40).toSet, spark.read.parquet(good).as[Int].collect().toSet)
  }
}
