/*
 * Lists a temp folder tree through Hadoop's local FileSystem and parses every file into FileHdfs.
 * The test then checks the name, data type, opCo, source, extra path, version, format and date
 * read from each path layout, and the byte size. Finally it saves the result as parquet and reads
 * it back unchanged.
 */
package com.ixvoza.bda.core.utils.hdfs

import java.nio.file.{Files, Path}

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.utils.BdaCoreUtils.FmtDateUtc
import com.ixvoza.bda.core.utils.hdfs.spark.{FileHdfsRowReader, FileHdfsWriter}
import org.apache.hadoop.fs.{FileSystem, Path => HPath}
import org.junit.Assert.assertEquals
import org.junit.Test

class FileHdfsTest {

  private val spark = LocalSpark.session

  /**
   * Every file holds the same 5 bytes, so each volumeBytes must be 5.
   */
  private def touch(base: Path, file: String): Unit = {
    val path = base.resolve(file)
    Files.createDirectories(path.getParent)
    Files.write(path, "12345".getBytes)
  }

  @Test
  def inventoriesAFolderTreeAndRoundTripsThroughParquet(): Unit = {
    val base = Files.createTempDirectory("inventory")
    // These paths cover the layouts: a "1.0" version and a csv folder, day=ALL, an extra folder
    // after the day, and a source with no date folders.
    touch(base, "raw/es/srcA/1.0/csv/year=2020/month=1/day=5/a.CSV")
    touch(base, "raw/es/srcB/2/year=2020/month=2/day=ALL/b.gz")
    touch(base, "raw/es/srcC/3/d/year=2020/month=3/day=7/extra/c.txt")
    touch(base, "raw/es/cdr/3/d.txt")
    // directly under the listed folder: no layout matches, the fallback leaves every part empty
    touch(base, "top.txt")
    val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)

    val files = FileHdfs.parseFilesHdfs(base.toString, fs.listFiles(new HPath(base.toString), true))

    // Expected dates are epoch milliseconds parsed with FmtDateUtc; day=ALL is expected as the
    // first day of its month.
    val date = (text: String) => Some(FmtDateUtc.parseMillis(text))
    assertEquals(Set(
      ("a.CSV", "raw", "es", "srcA", None, Some(1.0), Some("csv"), date("2020/01/05")),
      ("b.gz", "raw", "es", "srcB", None, Some(2.0), Some("gz"), date("2020/02/01")),
      ("c.txt", "raw", "es", "srcC", Some("extra"), Some(3.0), Some("d"), date("2020/03/07")),
      ("d.txt", "raw", "es", "cdr", None, Some(3.0), Some("txt"), None),
      ("top.txt", "", "", "", None, None, Some("txt"), None)),
      files.map(f => (f.name, f.dataType, f.opCo, f.sourceName, f.extraPath, f.version, f.fileFormat, f.fileDate)).toSet)
    assertEquals(Set(5L), files.map(_.volumeBytes).toSet)

    val path = base.resolve("inventory.parquet").toString
    new FileHdfsWriter(spark.sparkContext.parallelize(files)).saveAsParquetFile(path)
    // The rows read back from parquet must equal the listed ones exactly.
    assertEquals(files.toSet, new FileHdfsRowReader(spark.read.parquet(path).rdd).toFileHdfs.collect().toSet)
  }
}
