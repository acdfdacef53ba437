/*
 * Drives each DataConversionUtilities job from a command line parsed as its entry point parses it,
 * against fresh ConversionFeeds and the local HBase. The jobs covered register files found on disk
 * or exported, write quality metrics, reset failed conversions and run partition operations as a
 * submitted job. Submitted Spark jobs run in-process through InProcessSubmit, either bound as the
 * SparkJobExecutor in a ConversionModule subclass or returned from an overridden
 * createSparkSubmitJobExecutor. Results are read back through the HBase repositories, scans of the
 * data_metric table, and the parquet partitions under the feed root.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.nio.file.{Files, Paths}
import java.util.UUID

import com.ixvoza.bda.datasourcing.command.CommandFactory
import com.ixvoza.bda.datasourcing.conversion.command.QualityMetricCommand
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.conversion.parser.ConversionUtilitiesCommandLineParser
import com.ixvoza.bda.datasourcing.conversion.spark.SparkJobExecutor
import com.ixvoza.bda.datasourcing.domain.RequestStatus.{ConversionFailed, Converted, Ingested}
import com.ixvoza.bda.datasourcing.domain.{FileMetadata, Request, RequestType}
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.repository.entity.{FileMetadataFilterParameters, RequestFilterParameters}
import com.ixvoza.bda.datasourcing.repository.hbase.{HBaseDataMetricRepository, HBaseFileMetadataRepository, HBaseRequestRepository}
import com.ixvoza.bda.{LocalHBase, LocalSpark}
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.filter.{RowFilter, SubstringComparator}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{CompareOperator, TableName}
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._
import scala.util.Try

/** The jobs of DataConversionUtilities, from their command lines, on a feed of ConversionFeed. */
class DataConversionUtilitiesTest {

  private val hbase = LocalHBase.PropertiesFile
  private val fileMetadata = new HBaseFileMetadataRepository(Some(hbase))
  private val requests = new HBaseRequestRepository(Some(hbase))
  private val dataMetrics = new HBaseDataMetricRepository(Some(hbase))

  /**
   * .get throws when the parser rejects the arguments, so a malformed command line fails the test.
   */
  private def utilities(arguments: String*): ConversionCommandLineParameters =
    new ConversionUtilitiesCommandLineParser("", "", "").getParser().parse(arguments, ConversionCommandLineParameters()).get

  private def launch(feed: ConversionFeed, operation: String): Unit = {
    // -p carries comma-separated key=value operation parameters: the feed's configuration id and
    // data root.
    val parameters = utilities("operationJobLauncher", "-o", operation, "-c", feed.configFile, "-s", "conf/spark.properties",
      "-h", hbase, "-p", s"configurationId=${feed.configurationId},dataRoot=${feed.root}")
    val submit = new feed.InProcessSubmit
    // The module subclass binds SparkJobExecutor to this InProcessSubmit, so the launcher's
    // submission runs here and is recorded.
    CommandFactory.getCommand(parameters)(new ConversionModule(parameters) { bind[SparkJobExecutor] to submit }).execute()
    // The launcher must submit the operationJobExecutor job; an exception from the submitted run
    // propagates out of launch.
    assertTrue(submit.commands.head.contains("operationJobExecutor"))
  }

  /** The data_metric rows written since the given time whose row key holds the given text. */
  private def metrics(since: Long, rowKeyPart: String): List[DataMetric] = {
    // The table is closed in the finally block even if the scan or the reads fail.
    val table = dataMetrics.hbaseConnection.getTable(TableName.valueOf("default:data_metric"))
    // The time range keeps cells written at or after since, and the row filter keeps keys
    // containing rowKeyPart.
    val scan = new Scan().setTimeRange(since, Long.MaxValue).setFilter(new RowFilter(CompareOperator.EQUAL, new SubstringComparator(rowKeyPart)))
    // Each matching row key is re-read through the repository; keys it can't read are dropped by
    // flatMap.
    try table.getScanner(scan).asScala.toList.flatMap(result => dataMetrics.get(Bytes.toString(result.getRow)))
    finally table.close()
  }

  private def partition(feed: ConversionFeed, day: Int) = Paths.get(s"${feed.root}/parquet/sales/year=2026/month=12/day=$day")

  @Test
  def fileMetadataGeneratorRegistersTheFilesOfADirectoryAsIngested(): Unit = {
    val feed = new ConversionFeed
    // The file is only written to disk, not registered, so the generator is what makes it known.
    Files.write(Files.createDirectories(Paths.get(feed.fromPath, "year=2026/month=12/day=8/jobid=1")).resolve("sales_20261208.csv"),
      "id|amount|customer\n8|80|ivy\n".getBytes)

    feed.run(utilities("fileMetadataGenerator", "-d", feed.fromPath, "-c", feed.configurationId.toString, "-h", hbase))

    val metadata = fileMetadata.getAllFiltered(FileMetadataFilterParameters(configurationId = Some(feed.configurationId)))
    // The creation date comes from the day=8 partition of the file's path.
    assertEquals(List(("sales_20261208.csv", feed.fromPath, "year=2026/month=12/day=8/jobid=1", 8)),
      metadata.map(file => (file.fileName, file.filePath, file.filePartitions, file.createdOn.getDayOfMonth)))
    assertEquals(List(Ingested), requests.getAllFiltered(RequestFilterParameters(fileId = Some(metadata.head.fileId))).map(_.status))
    // A file registered this way must then convert like an ingested one.
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("8|80.0|IVY"), feed.parquet(8))
  }

  @Test
  def fileMetadataGeneratorDatesAFileByItsDatePartitionsBesideATextOne(): Unit = {
    val feed = new ConversionFeed
    // The text partition source=web comes before the date partitions, yet the date is still taken
    // from year, month and day.
    Files.write(Files.createDirectories(Paths.get(feed.fromPath, "source=web/year=2026/month=12/day=3")).resolve("sales_20261203.csv"),
      "id|amount|customer\n3|30|ann\n".getBytes)

    feed.run(utilities("fileMetadataGenerator", "-d", feed.fromPath, "-c", feed.configurationId.toString, "-h", hbase))

    assertEquals(List(new DateTime(2026, 12, 3, 0, 0).toLocalDate), fileMetadata.getAllFiltered(
      FileMetadataFilterParameters(configurationId = Some(feed.configurationId))).map(_.createdOn.toLocalDate))
  }

  @Test
  def fileMetadataGeneratorImportsExportedMetadataAndRequestFiles(): Unit = {
    val feed = new ConversionFeed
    val createdOn = new DateTime(2026, 12, 9, 10, 0)
    val metadata = FileMetadata(UUID.randomUUID(), feed.configurationId, "sales_20261209.csv", "csv", 27, feed.fromPath,
      "year=2026/month=12/day=9/jobid=1", None, createdOn)
    val request = Request(None, None, UUID.randomUUID(), metadata.fileId, feed.configurationId, feed.fromPath,
      RequestType.Ingestion, createdOn, createdOn, Ingested, 0)
    // Writes each formatted record to export/FileMetadata/<fileId> and export/Request/<fileId>.
    Seq("FileMetadata" -> metadata.format(), "Request" -> request.format).foreach { case (kind, line) =>
      Files.write(Files.createDirectories(feed.root.resolve(s"export/$kind")).resolve(metadata.fileId.toString), line.getBytes)
    }

    feed.run(utilities("fileMetadataGenerator", "-p", s"${feed.root}/export", "-h", hbase))

    // The imported records must format identically to the exported ones.
    assertEquals(Some(metadata.format()), fileMetadata.get(metadata.fileId).map(_.format()))
    assertEquals(List(request.format), requests.getAllFiltered(RequestFilterParameters(fileId = Some(metadata.fileId))).map(_.format))
  }

  @Test
  def qualityMetricsSubmitsTheJobThatWritesEveryMetricOfTheDay(): Unit = {
    val feed = new ConversionFeed
    // Four rows, two with amount 0, so count is 4 and zero_count is 2.
    feed.ingest("sales_20261210.csv", 10, "id|amount|customer", "1|0|ann", "2|0|bob", "3|30|carl", "4|40|dan")
    feed.run(feed.parameters("conversion"))
    // Taken after the conversion, so only metrics written by the quality job are scanned.
    val since = System.currentTimeMillis()
    val parameters = utilities("qualityMetrics", "-c", feed.configFile, "-s", "conf/spark.properties", "-a", "2026/12/10")
    val submit = new feed.InProcessSubmit
    new QualityMetricCommand(parameters)(new ConversionModule(parameters)) {
      override def createSparkSubmitJobExecutor() = submit
    }.execute()

    assertTrue(submit.commands.head.contains("qualityMetricsJob"))
    // Keeps the sales metrics whose column name contains amount, as name and value pairs.
    val written = metrics(since, "/sales//").filter(_.metricColumnName.contains("amount")).map(m => m.metricName -> m.metricValue)
    assertEquals(Set("count", "distinct", "max_value", "min_value", "mean", "stdv", "null_count", "zero_count", "1.0percentile",
      "25.0percentile", "50.0percentile", "75.0percentile", "99.0percentile", "topN"), written.map(_._1).toSet)
    assertEquals(List(Some(4.0)), written.filter(_._1 == "count").map(_._2))
    assertEquals(List(Some(2.0)), written.filter(_._1 == "zero_count").map(_._2))
  }

  @Test
  def resetConversionSetsAFailedFileBackToIngestedAndLeavesTheOthers(): Unit = {
    val feed = new ConversionFeed
    val failed = feed.ingest("sales_20261211.csv", 11, "id|amount|customer", "broken")
    val converted = feed.ingest("sales_20261212.csv", 12, "id|amount|customer", "12|1|x")
    (1 to 3).foreach(_ => feed.run(feed.parameters("conversion")))
    assertEquals(ConversionFailed, feed.statuses(failed).last)

    // Two file ids separated by ", " with a space; the parser must accept both.
    val status = feed.run(utilities("resetConversion", "-r", s"${failed.fileId}, ${converted.fileId}", "-h", hbase))

    // The reset reports failure with code 1 because one of the ids can't be reset, while the
    // failed one still is.
    assertTrue(status.hasFailed)
    assertEquals(1, status.code)
    // The failed file's request goes back to Ingested with retries set to 0.
    assertEquals(List((Ingested, 0)), requests.getAllFiltered(RequestFilterParameters(fileId = Some(failed.fileId))).map(r => (r.status, r.retries)))
    assertEquals(Converted, feed.statuses(converted).last)
    // The converted file keeps its history, and no request row is expected for it.
    assertEquals(Nil, requests.getAllFiltered(RequestFilterParameters(fileId = Some(converted.fileId))))
  }

  @Test
  def operationJobLauncherRemovesTheDuplicateRowsOfThePartitions(): Unit = {
    val feed = new ConversionFeed
    // Day 13 has five rows: "1|10|ann" twice in one file and "2|20|bob" in both files, so 2 are
    // duplicates and 3 remain.
    val files = Seq(feed.ingest("sales_20261213.csv", 13, "id|amount|customer", "1|10|ann", "1|10|ann", "2|20|bob"),
      feed.ingest("sales_20261213b.csv", 13, "id|amount|customer", "2|20|bob", "3|30|carl"))
    feed.run(feed.parameters("conversion"))
    val since = System.currentTimeMillis()

    launch(feed, "de-duplication")

    assertEquals(3, LocalSpark.session.read.parquet(partition(feed, 13).toString).count())
    assertEquals(Set("1|10.0|ANN", "2|20.0|BOB", "3|30.0|CARL"), feed.parquet(13))
    // Only metrics for this test's file ids are summed, so two removed duplicates give 2.0.
    val removed = files.flatMap(file => metrics(since, "duplicates_removed_count/sales//").filter(_.fileId.contains(file.fileId.toString)))
    assertEquals(2.0, removed.flatMap(_.metricValue).sum, 0)
  }

  @Test
  def operationJobLauncherConsolidatesTheSmallFilesOfAPartition(): Unit = {
    val feed = new ConversionFeed
    (1 to 4).foreach(n => feed.ingest(s"sales_20261214_$n.csv", 14, "id|amount|customer", s"$n|$n|x"))
    feed.run(feed.parameters("conversion"))
    // A def, so the partition directory is listed afresh on each use, before and after the
    // operation.
    def parquetFiles = Files.list(partition(feed, 14)).iterator().asScala.count(_.toString.endsWith(".parquet"))
    assertTrue(parquetFiles >= 4)

    launch(feed, "consolidate")

    assertEquals(1, parquetFiles)
    assertEquals((1 to 4).map(n => s"$n|$n.0|X").toSet, feed.parquet(14))
  }

  @Test
  def operationJobLauncherReportsTheFailureOfTheSubmittedJob(): Unit = {
    val feed = new ConversionFeed
    // A random configuration id that no feed has enabled, so the submitted job is expected to fail
    // and the launcher to report it.
    val parameters = utilities("operationJobLauncher", "-o", "consolidate", "-c", feed.configFile, "-s", "conf/spark.properties",
      "-h", hbase, "-p", s"configurationId=${UUID.randomUUID()},dataRoot=${feed.root}")
    val submit = new feed.InProcessSubmit
    assertTrue(CommandFactory.getCommand(parameters)(new ConversionModule(parameters) { bind[SparkJobExecutor] to submit }).execute().hasFailed)
  }

  @Test
  def anUnknownOperationNameIsRefusedByTheSubmittedJob(): Unit = {
    val feed = new ConversionFeed
    // The submitted job rejects "compact", and the exception reaches the test through launch.
    assertEquals("Operation Command not found", Try(launch(feed, "compact")).failed.get.getMessage)
  }

  @Test
  def operationCommandsTakeSparkSubmitPropertiesBesideOperationParameters(): Unit =
    Seq("operationJobLauncher", "operationJobExecutor").foreach { command =>
      // -p fills the operation parameters and -P the spark-submit properties, for both the
      // launcher and the executor.
      val parameters = utilities(command, "-o", "consolidate", "-c", "conversion.xml", "-p", "dataRoot=/tmp/bda", "-P", "master=yarn")
      assertEquals((Map("dataRoot" -> "/tmp/bda"), Map("master" -> "yarn")),
        (parameters.operationParameters, parameters.sparkConfigProperties.sparkSubmitProperties))
    }
}
