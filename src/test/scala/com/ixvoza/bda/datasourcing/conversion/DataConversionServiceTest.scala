/*
 * Runs conversions end to end on fresh ConversionFeeds. The conversion command runs directly, and
 * the automated and backlog commands run with their spark2-submit calls carried out in-process
 * through InProcessSubmit. The checks cover converted parquet rows, the last request status per
 * file, error and quality output folders and the metastore table. One test shares a data location
 * between two configurations to check that the feed's own files are still converted.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.nio.file.{Files, Paths}
import java.util.UUID

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.datasourcing.conversion.command.{AutomatedFeedConversionCommand, BacklogConversionCommand}
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.domain.RequestStatus.{ConversionAttempted, Converted}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

class DataConversionServiceTest {

  @Test
  def convertsIngestedFilesAndSendsTooManyBadRowsToErrors(): Unit = {
    val feed = new ConversionFeed
    val good = feed.ingest("sales_20261201.csv", 1, "id|amount|customer", "1|10.5|ann", "2|20|bob")
    // One good row and one broken row: the file should end ConversionAttempted rather than
    // Converted, and errors should be written.
    val bad = feed.ingest("sales_20261202.csv", 2, "id|amount|customer", "3|30|carl", "broken")

    feed.run(feed.parameters("conversion"))

    // Amounts come back as doubles and customers upper-cased, e.g. "2|20|bob" gives "2|20.0|BOB".
    assertEquals(Set("1|10.5|ANN", "2|20.0|BOB"), feed.parquet(1))
    assertEquals(Converted, feed.statuses(good).last)
    assertEquals(ConversionAttempted, feed.statuses(bad).last)
    assertTrue(Files.list(Paths.get(s"${feed.root}/errors/sales")).count() > 0)
    assertTrue(Files.list(Paths.get(s"${feed.root}/quality")).count() > 0)
    // Column 1 of SHOW TABLES is the table name.
    assertTrue(LocalSpark.session.sql("SHOW TABLES IN default").collect().exists(_.getString(1) == "sales"))
  }

  @Test
  def theErrorsOfEveryFailedFileOfAJobAreKept(): Unit = {
    val feed = new ConversionFeed
    val bad = Seq(feed.ingest("sales_20261206.csv", 6, "id|amount|customer", "6|60|fay", "broken"),
      feed.ingest("sales_20261207.csv", 7, "id|amount|customer", "7|70|gus", "broken"))

    feed.run(feed.parameters("conversion"))

    // Each failed file gets its own directory named service_file_id=<fileId>, so both failures are
    // kept.
    assertEquals(bad.map(file => s"service_file_id=${file.fileId}").toSet,
      Files.list(Paths.get(s"${feed.root}/errors/sales")).iterator().asScala.map(_.getFileName.toString).toSet)
  }

  @Test
  def aFeedSharingItsLocationWithAnEarlierConfigurationIsConvertedAndSubmitted(): Unit = {
    // Inserts a copy of the first dataConversion block right after the opening tag, with its id
    // changed to a random one, so two conversions share the same location and only the original
    // block gets this feed's id.
    val feed = new ConversionFeed(xml => xml.replace("<dataConversions>", "<dataConversions>" + "(?s)<dataConversion .*</dataConversion>".r
      .findFirstIn(xml).get.replace("6f1c2a52-1d5e-4c4b-9a43-0c6f2d1e7a01", UUID.randomUUID().toString)))
    feed.ingest("sales_20261208.csv", 8, "id|amount|customer", "8|80|hal")
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("8|80.0|HAL"), feed.parquet(8))

    feed.ingest("sales_20261209.csv", 9, "id|amount|customer", "9|90|ida")
    // Clearing the id and source path leaves the automated command to find the feeds itself.
    val parameters = feed.parameters("automatic").copy(conversionConfigurationId = None, conversionFromPath = None)
    new AutomatedFeedConversionCommand(parameters)(new ConversionModule(parameters)) {
      // An anonymous subclass swaps in the in-process executor, so the submitted job runs in this
      // JVM.
      override protected def createSparkSubmitJobExecutor = new feed.InProcessSubmit
    }.execute()
    assertEquals(Set("9|90.0|IDA"), feed.parquet(9))
  }

  @Test
  def automatedFeedSubmitsTheFeedsJobLoad(): Unit = {
    val feed = new ConversionFeed
    val files = Seq(feed.ingest("sales_20261203.csv", 3, "id|amount|customer", "4|40|dan"),
      feed.ingest("sales_20261204.csv", 4, "id|amount|customer", "5|50|eve"))
    val parameters = feed.parameters("automatic").copy(conversionConfigurationId = None, conversionFromPath = None)
    val submit = new feed.InProcessSubmit
    new AutomatedFeedConversionCommand(parameters)(new ConversionModule(parameters)) {
      override protected def createSparkSubmitJobExecutor = submit
    }.execute()

    // Both files are expected to go out in one conversionMultipleFeeds submission.
    assertEquals(1, submit.commands.size)
    assertEquals("spark2-submit", submit.commands.head.head)
    assertTrue(submit.commands.head.contains("conversionMultipleFeeds"))
    assertEquals(Set("4|40.0|DAN"), feed.parquet(3))
    files.foreach(file => assertEquals(Converted, feed.statuses(file).last))
  }

  @Test
  def backlogSubmitsConversionsUntilNoFileIsLeft(): Unit = {
    val feed = new ConversionFeed
    (5 to 7).foreach(day => feed.ingest(s"sales_2026120$day.csv", day, "id|amount|customer", s"$day|1|x"))
    // With three files and a minimum of 2 per run, the backlog needs two submissions before no
    // file is left.
    val parameters = feed.parameters("backlog").copy(minimumNumberOfFiles = Some(2))
    val submit = new feed.InProcessSubmit
    new BacklogConversionCommand(parameters)(new ConversionModule(parameters)) {
      override protected def createSparkSubmitJobExecutor = submit
    }.execute()

    assertEquals(2, submit.commands.size)
    (5 to 7).foreach(day => assertEquals(Set(s"$day|1.0|X"), feed.parquet(day)))
  }
}
