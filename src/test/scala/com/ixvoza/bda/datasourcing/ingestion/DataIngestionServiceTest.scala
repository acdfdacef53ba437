/*
 * Runs the ingestion program end to end through its main method, against a temporary folder tree
 * and the local HBase. The first test checks the landed and archived paths, the source folder left
 * behind, and the request and file-metadata records. The second test checks the run's result when
 * a file name lacks partition values and when the source folder is missing.
 */
package com.ixvoza.bda.datasourcing.ingestion

import java.nio.file.Files
import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.domain.RequestStatus
import com.ixvoza.bda.datasourcing.ingestion.IngestionFixture._
import com.ixvoza.bda.datasourcing.repository.entity.RequestFilterParameters
import com.ixvoza.bda.datasourcing.repository.hbase.{HBaseFileMetadataRepository, HBaseRequestRepository}
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class DataIngestionServiceTest {

  @Test
  def ingestsAnEnabledFlowIntoPartitionsAndRecordsTheRequests(): Unit = {
    val (root, id) = (folder(), UUID.randomUUID())
    // other.txt does not match sales_* and must stay in in/.
    Seq("sales_20240105.csv", "sales_20240106.csv", "other.txt").foreach(name => write(root.resolve(s"in/$name")))
    val configuration = writeConfiguration(root, id, partitions = ByDateAndJob)
    // main reads the flow's enabled state from HBase, so the flow is enabled there first.
    new FeedConfigurationService()(new FeedConfigurationServiceModule(Some(LocalHBase.PropertiesFile)))
      .enable(id, "", FeedConfigurationType.INGESTION, "tester")

    DataIngestionService.main(Array("-c", configuration.toString, "-h", LocalHBase.PropertiesFile))

    val landed = files(root, "landing")
    // Both files share the job id of the single run, taken from the first landed path.
    val jobId = landed.head.split("jobid=")(1).takeWhile(_ != '/')
    // Month and day lose their leading zeros, so 01 becomes 1.
    assertEquals(List(s"landing/sales/year=2024/month=1/day=5/jobid=$jobId/sales_20240105.csv",
      s"landing/sales/year=2024/month=1/day=6/jobid=$jobId/sales_20240106.csv"), landed)
    // The archive repeats the landing layout path for path.
    assertEquals(landed.map(_.replace("landing/", "archive/")), files(root, "archive"))
    assertEquals(List("in/other.txt"), files(root, "in"))
    val requests = new HBaseRequestRepository(Some(LocalHBase.PropertiesFile)).getAllFiltered(RequestFilterParameters(configurationId = Some(id)))
    // filePath is the destination folder without its partition directories.
    assertTrue(requests.forall(r => r.status == RequestStatus.Ingested && r.requestType == "INGESTION" && r.filePath == s"$root/landing/sales"))
    val metadata = requests.flatMap(r => new HBaseFileMetadataRepository(Some(LocalHBase.PropertiesFile)).get(r.fileId))
    // Dropping the first two path segments, landing and sales, leaves the partitions plus the file
    // name, which must match the metadata.
    assertEquals(landed.map(_.split("/", 3)(2)), metadata.map(m => s"${m.filePartitions}/${m.fileName}").sorted)
  }

  @Test
  def aFileWithoutPartitionValuesFailsTheRunWhileAMissingSourceFolderDoesNot(): Unit = {
    val root = folder()
    write(root.resolve("in/sales_2024xx05.csv"))
    // xx cannot fill the month position, so the run fails and leaves the file where it was.
    assertFalse(ingest(writeConfiguration(root)))
    assertEquals(List("in/sales_2024xx05.csv", "ingestion.xml"), files(root))

    val empty = folder()
    // A missing source folder counts as a successful run with nothing to do.
    Files.delete(empty.resolve("in"))
    assertTrue(ingest(writeConfiguration(empty)))
    assertEquals(List("ingestion.xml"), files(empty))
  }
}
