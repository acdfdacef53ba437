/*
 * Tests the retention manager's date arithmetic and directory deletion on a temporary tree of
 * year=/month=/day=/hour=/jobid= folders. The manager gets a RetentionModule subclass that binds
 * the event publisher to a single listener recording every event type, so tests can check which
 * deletion events were raised. Each data file in a partition has a sibling .checksum file. When
 * checkConversionStatus is on, request history rows written to the local HBase for that file
 * decide whether the file may be deleted.
 */
package com.ixvoza.bda.datasourcing.retention

import java.io.File
import java.nio.file.{Files, Path}
import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.domain.PartitionValuesKey._
import com.ixvoza.bda.datasourcing.domain.{FileSystemPartition, Request, RequestHistory, RequestStatus}
import com.ixvoza.bda.datasourcing.event.types.DeleteParquetRetentionPolicy
import com.ixvoza.bda.datasourcing.event.{EventContext, EventListener, EventType, SequentialEventPublisher}
import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.repository.hbase.HBaseRequestHistoryRepository
import com.ixvoza.bda.datasourcing.retention.configuration.RetentionPolicy
import com.ixvoza.bda.datasourcing.retention.di.RetentionModule
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.mutable.ListBuffer
import scala.util.Try

class DataRetentionPolicyManagerTest {

  private val root = Files.createTempDirectory("retention")
  /**
   * Filled by the listener bound below; the conversion test asserts on its content.
   */
  private val events = ListBuffer[EventType]()
  private val configuration = CommandLineParametersConfiguration("", new File(LocalHBase.PropertiesFile).getAbsolutePath)
  private val manager = new DataRetentionPolicyManager(configuration)(new RetentionModule(configuration) {
    bind[SequentialEventPublisher] to new SequentialEventPublisher(List(new EventListener {
      override def triggerEvent(eventType: EventType, eventContext: EventContext): Unit = events += eventType
    }))
  })

  private def policy(periodToKeep: Option[Int], periodType: String) =
    RetentionPolicy(root.toString, periodToKeep, periodType, "local", checkConversionStatus = true, enabled = true)

  @Test
  def datesADirectoryByItsPartitionsWithTodayForTheMissingOnes(): Unit = {
    // February has no day 31; getDateTime is expected to clamp it to the 29th, the last day of
    // February in the leap year 2020.
    Files.createDirectories(root.resolve("year=2020/month=02/day=31/hour=5/jobid=7"))
    val partitions = new PartitionManager(new LocalFileManager).getDirectoryPartitions(root.toString)
    val leaf = FileSystemPartition(root.toString, Map(YEAR -> 2020, MONTH -> 2, DAY -> 31, HOUR -> 5, JOB_ID -> 7), Some("year=2020/month=02/day=31/hour=5/jobid=7"))
    // Five partitions, one per level from year=2020 down to jobid=7, each carrying the values
    // collected down to that level.
    assertEquals(5, partitions.size)
    assertTrue(partitions.contains(leaf))
    assertEquals(new DateTime(2020, 2, 29, 5, 0), leaf.getDateTime)
    // A year-only partition takes the current month and day: if today were 12 May, the expected
    // value is midnight on 12 May 2020.
    val (today, month) = (new DateTime(), new DateTime(2020, new DateTime().getMonthOfYear, 1, 0, 0))
    assertEquals(month.withDayOfMonth(math.min(today.getDayOfMonth, month.dayOfMonth.getMaximumValue)),
      partitions.find(_.partitionValues == Map(YEAR -> 2020)).get.getDateTime)
  }

  @Test
  def keepsThePeriodOfYearsMonthsOrDaysAndNothingElse(): Unit = {
    def reference(periodToKeep: Option[Int], periodType: String) = manager.getReferenceDateForDeletion(policy(periodToKeep, periodType))
    for ((periodType, expected) <- List("y" -> new DateTime().minusYears(2), "m" -> new DateTime().minusMonths(2),
      "d" -> new DateTime().minusDays(2)))
      // The cutoff comes from the manager's own clock, so it may differ from the expected value by
      // less than one minute (60000 ms).
      assertTrue(periodType, math.abs(reference(Some(2), periodType).get.getMillis - expected.getMillis) < 60000)
    // An unknown period type, a zero period and a missing period each yield no cutoff.
    assertEquals(List(None, None, None), List(reference(Some(2), "w"), reference(Some(0), "d"), reference(None, "d")))
  }

  @Test
  def keepsAnOldDirectoryHoldingAPartitionInsideThePeriod(): Unit = {
    val (old, young) = (root.resolve("year=2020/month=6/day=10/hour=1"), root.resolve("year=2020/month=6/day=10/hour=5"))
    List(old, young).foreach(Files.createDirectories(_))
    // With the reference at 03:00 on 10 June 2020, hour=1 is older and is removed, and hour=5 is
    // later and stays. The shared day=10 directory survives because it still holds hour=5.
    // Conversion checks are off, so no history is read.
    manager.deleteDirectories(policy(Some(1), "d").copy(checkConversionStatus = false), new DateTime(2020, 6, 10, 3, 0))
    assertEquals(List(false, true), List(old, young).map(Files.exists(_)))
  }

  @Test
  def deletesOnlyTheFilesWhoseLatestRequestIsConverted(): Unit = {
    val history = new HBaseRequestHistoryRepository(Some(LocalHBase.PropertiesFile))
    val directory = Files.createDirectories(root.resolve("year=2020/month=1/day=5/hour=3/jobid=1"))
    val recent = Files.createDirectories(root.resolve("year=2999/month=1/day=1/hour=0/jobid=2"))
    // Writes the checksum file first, then one history row per given status, each a minute later
    // than the last so that the final status is the latest, then the data file. Returns the data
    // file's path.
    def file(in: Path, name: String, statuses: RequestStatus*): Path = {
      val (fileName, checksum, fileId) = (s"$name-${UUID.randomUUID()}.csv", UUID.randomUUID().toString, UUID.randomUUID())
      Files.write(in.resolve(fileName + ".checksum"), checksum.getBytes)
      val createdOn = new DateTime().minusHours(1)
      for ((status, minute) <- statuses.zipWithIndex) history.insert(RequestHistory(Request(Some(fileName), Some(checksum),
        UUID.randomUUID(), fileId, UUID.randomUUID(), "/feed", "INGESTION", createdOn, createdOn, status, 0), "", createdOn.plusMinutes(minute)))
      Files.write(in.resolve(fileName), name.getBytes)
    }
    // converted ends in Converted, reset ends in Reset after having been Converted, and unknown
    // has no history at all.
    val converted = file(directory, "converted", RequestStatus.Ingested, RequestStatus.Converted)
    val reset = file(directory, "reset", RequestStatus.Converted, RequestStatus.Reset)
    val unknown = file(directory, "unknown")
    val recentConverted = file(recent, "recent", RequestStatus.Converted)

    // Only the 2020 directory lies before the reference of one day ago; the year=2999 directory is
    // inside the period whatever its history says.
    val results = manager.deleteDirectories(policy(Some(1), "d"), new DateTime().minusDays(1))

    // Only the converted file and its checksum disappear. The reset and unknown files, the reset
    // checksum and the recent file all remain.
    assertEquals(List(false, true, true, true, true, true), List(converted, reset, unknown, recentConverted).map(Files.exists(_)) :::
      List(Files.exists(new File(reset + ".checksum").toPath), !Files.exists(new File(converted + ".checksum").toPath)))
    // Sorted, the returned flags are two false and one true, which fits three files in the old
    // directory with one of them deleted.
    assertEquals(List(false, false, true), results.sorted)
    // Deleting the converted file raises exactly one DeleteParquetRetentionPolicy event carrying
    // its path.
    assertEquals(List(DeleteParquetRetentionPolicy(converted.toString)), events.toList)
  }

  @Test
  def closesTheChecksumFilesItReads(): Unit = {
    val directory = Files.createDirectories(root.resolve("year=2020/month=1/day=5/hour=3/jobid=1"))
    Files.write(directory.resolve("sales.csv"), "a".getBytes)
    Files.write(directory.resolve("sales.csv.checksum"), UUID.randomUUID().toString.getBytes)
    manager.deleteDirectories(policy(Some(1), "d"), new DateTime().minusDays(1))
    // Reads this process's open descriptors through /proc/self/fd (Linux only) and fails if any
    // still points under the temporary root. Links that can't be read are skipped by the Try.
    assertEquals(Nil, new File("/proc/self/fd").listFiles.toList.flatMap(fd => Try(Files.readSymbolicLink(fd.toPath).toString).toOption)
      .filter(_.startsWith(root.toString)))
  }
}
