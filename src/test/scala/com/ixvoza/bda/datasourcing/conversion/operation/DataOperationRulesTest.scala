/*
 * Exercises four pieces against small inputs: the partition range filter, consolidation's choice
 * of files and its output count, the de-duplication transformation with its per-file metrics, and
 * PartitionManager's discovery of directory partitions. Each test calls these objects directly
 * rather than running a whole conversion.
 */
package com.ixvoza.bda.datasourcing.conversion.operation

import java.nio.file.Files
import java.util.UUID

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.datasourcing.conversion.configuration.{DigitalStorageSizeUtil, XmlConfigurationConversionReader}
import com.ixvoza.bda.datasourcing.conversion.operation.impl.{Consolidate, DeDuplication}
import com.ixvoza.bda.datasourcing.conversion.operation.transformation.TransformedDataFrame
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.conversion.spark.YarnSpark
import com.ixvoza.bda.datasourcing.domain.PartitionValuesKey._
import com.ixvoza.bda.datasourcing.domain.{FileSystemPartition, HDFSPartitionRange}
import com.ixvoza.bda.datasourcing.exception.InvalidHDFSPartitionStringDefinition
import com.ixvoza.bda.datasourcing.file.{FileProperties, FileSizeRange, LocalFileManager}
import com.ixvoza.bda.datasourcing.utils.Constants.ConversionSchemaStaticFields.{FileId, ProcessedAt}
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.util.Try

/** The rules the de-duplication and consolidation operations rest on. */
class DataOperationRulesTest {

  private val MiB = 1024L * 1024

  /**
   * Path and name carry the size, so files of different sizes never share a path. A fresh
   * modification time is taken on every call.
   */
  private def file(size: Long) = FileProperties(s"/lake/part-$size.parquet", s"part-$size.parquet", "/lake", "parquet", size, new DateTime())

  @Test
  def partitionRangesTakeTheLowerBoundAndTheWholePeriodOfTheUpperBound(): Unit = {
    // Tests days one to four of the same month against the range, returning the answers in day
    // order.
    def within(range: HDFSPartitionRange) = (1 to 4).map(day =>
      HDFSPartitionRange.isPartitionWithinRange(FileSystemPartition("/lake", Map(YEAR -> 2026, MONTH -> 12, DAY -> day)), range)).toList

    // Both bounds are inclusive, so only days two and three fall between them.
    assertEquals(List(false, true, true, false), within(HDFSPartitionRange("(year#2026;month#12;day#2)", "(year#2026;month#12;day#3)")))
    // An empty upper bound leaves the range open above, so days three and four pass.
    assertEquals(List(false, false, true, true), within(HDFSPartitionRange("(year#2026;month#12;day#3)", "")))
    // An upper bound naming only the year admits every day of that year. An empty lower bound sets
    // no floor.
    assertEquals(List(true, true, true, true), within(HDFSPartitionRange("", "(year#2026)")))
    // A slash-separated path is not in the (key#value;...) form, so construction fails with this
    // exception, which Try captures.
    assertTrue(Try(HDFSPartitionRange("2026/12/01", "")).failed.get.isInstanceOf[InvalidHDFSPartitionStringDefinition])
  }

  @Test
  def consolidationTakesTheFilesOutsideTheSizeRangeWhenThereAreEnoughOfThem(): Unit = {
    // The accepted size range runs from 64 MiB to 1 GiB, parsed from the unit suffixes.
    val range = FileSizeRange(Some(DigitalStorageSizeUtil.bytes("64M")), Some(DigitalStorageSizeUtil.bytes("1G")))
    // Four files of 1 to 4 MiB, all below the lower bound.
    val small = (1L to 4L).map(n => file(n * MiB)).toSet

    // The four undersized files are chosen; the 100 MiB file, which lies inside the range, is left
    // alone.
    assertEquals(small, Consolidate.getFilesToProcess(range, small + file(100 * MiB)))
    // Three undersized files are too few, so nothing is chosen.
    assertEquals(Set(), Consolidate.getFilesToProcess(range, small.take(3)))
    // A single file above the upper bound is chosen on its own, unlike the three small files
    // before.
    assertEquals(Set(file(2048 * MiB)), Consolidate.getFilesToProcess(range, Set(file(2048 * MiB), file(100 * MiB))))
    // With a 1 MiB floor and no ceiling, the 1 MiB file counts as inside, so no file lies outside
    // the range.
    assertEquals(Set(), Consolidate.getFilesToProcess(FileSizeRange(Some(MiB), None), small))
    // A total of 10 MiB gives one output file and 2048 MiB gives 32, which matches the total
    // divided by the 64 MiB lower bound.
    assertEquals(1, Consolidate.getFilesInPartitionNumber(range, small))
    assertEquals(32, Consolidate.getFilesInPartitionNumber(range, Set(file(2048 * MiB))))
  }

  @Test
  def deDuplicationKeepsOneOfTheRowsEqualButForTheServiceColumnsAndCountsTheRemovedOnesPerFile(): Unit = {
    val spark = LocalSpark.session
    import spark.implicits._
    // The first three rows differ only in FileId or ProcessedAt, so they count as one row. The
    // last row differs in customer and stays. Five rows become three, so two are removed.
    val rows = Seq((1L, 10.0, "ANN", "f1", "t1"), (1L, 10.0, "ANN", "f1", "t2"), (1L, 10.0, "ANN", "f2", "t3"),
      (2L, 20.0, "BOB", "f2", "t3"), (1L, 10.0, "BOB", "f3", "t4")).toDF("id", "amount", "customer", FileId, ProcessedAt)
    // isFeedEnabled is overridden to return true, so reading the configuration does not depend on
    // any stored feed state.
    val conversion = new XmlConfigurationConversionReader() {
      override protected def isFeedEnabled(configurationId: UUID, rootDataPath: String) = true
    }.readConfiguration("conf/conversion.xml").dataConversions.head

    val deduplicated = DeDuplication.getTransformation(rows)
    // The metrics compare the frame before and after the transformation and are reported per file.
    val metrics = DeDuplication.getMetrics(new YarnSpark(None)).get(TransformedDataFrame(rows, deduplicated, conversion))

    assertEquals(Set((1L, "ANN"), (2L, "BOB"), (1L, "BOB")), deduplicated.as[(Long, Double, String, String, String)].collect().map(r => (r._1, r._3)).toSet)
    assertEquals(3, deduplicated.count())
    // The removed counts add up to 5 minus 3.
    assertEquals(2.0, metrics.flatMap(_.metricValue).sum, 0)
    // Every metric is a removed-duplicates count tied to f1 or f2, the only files that hold copies
    // of the repeated row.
    assertTrue(metrics.forall(metric => metric.metricName == "duplicates_removed_count" && Set("f1", "f2").contains(metric.fileId.get)))
  }

  @Test
  def aZeroPaddedPartitionKeepsItsDirectoryAndFiles(): Unit = {
    val root = Files.createTempDirectory("lake")
    // The month directory name keeps a leading zero.
    Files.createFile(Files.createDirectories(root.resolve("year=2026/month=03")).resolve("part-0.parquet"))
    val manager = new PartitionManager(new LocalFileManager)
    // The month partition is the one with two values. get fails if discovery found none.
    val month = manager.getDirectoryPartitions(root.toString).find(_.partitionValues.size == 2).get
    // The path keeps 03 as written instead of rebuilding it from a parsed number, which is why the
    // partition's file is still found.
    assertEquals(s"$root/year=2026/month=03", month.getPath())
    assertEquals(Set("part-0.parquet"), manager.getPartitionFiles(month).map(_.filename))
  }
}
