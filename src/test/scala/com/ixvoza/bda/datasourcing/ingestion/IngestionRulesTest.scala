/*
 * Checks the rules ingestion rests on, testing one component at a time: how PartitionBuilder
 * derives partition values, the order in which placeholders in configured paths are resolved, how
 * a flow's enabled flag follows HBase, and which files each named integrity checker passes. Files
 * are either built in memory with file() or written into a folder through IngestionFixture.
 */
package com.ixvoza.bda.datasourcing.ingestion

import java.util.UUID
import java.util.zip.GZIPOutputStream

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.file.validator.{IntegrityCheckerFactory, TimeIntegrityChecker}
import com.ixvoza.bda.datasourcing.file.{IngestionFile, IngestionProperties, LocalFileManager}
import com.ixvoza.bda.datasourcing.ingestion.IngestionFixture._
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationIngestionTaskParameter, ConfigurationPartition, ConfigurationProperty}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.INGESTION
import com.ixvoza.bda.datasourcing.utils.PathUtils
import org.apache.commons.codec.digest.DigestUtils
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

import scala.util.Try

class IngestionRulesTest {

  /**
   * An in-memory file under /in, with size 1 and the given name/value properties.
   */
  private def file(name: String, properties: (String, String)*) =
    IngestionFile(name, s"/in/$name", new DateTime(), 1, properties.map { case (k, v) => IngestionProperties(k, v) }.toList)

  @Test
  def partitionValuesComeFromTheFileNameItsPropertiesConstantsAndTheRunsJobId(): Unit = {
    // One partition of each source kind: file name positions, a file property, a constant and the
    // job id generator.
    val partitions = List(ConfigurationPartition("year", "6:10", "filename"), ConfigurationPartition("month", "10:12", "filename"),
      ConfigurationPartition("country", "country", "property"), ConfigurationPartition("level", "raw", "constant"),
      ConfigurationPartition("jobid", "", "jobid_generator"))
    val builder = new PartitionBuilder(partitions, Some(file("sales_20240105.csv", "country" -> "es")))
    val path = builder.getPartitionPath(partitions)
    // Positions 6:10 and 10:12 give the year and the month, with the month written without its
    // leading zero. country comes from the file property and level from the constant.
    assertTrue(path, path.matches("""year=2024/month=1/country=es/level=raw/jobid=\d+"""))
    assertEquals(Some("1"), builder.getPartition("month"))
    // A second builder yields the same path, so the job id stays the same from one builder to the
    // next.
    assertEquals(path, new PartitionBuilder(partitions, Some(file("sales_20240105.csv", "country" -> "es"))).getPartitionPath(partitions))
    // xx in the month position is not a number, so building the path throws
    // IllegalArgumentException.
    assertTrue(Try(new PartitionBuilder(partitions, Some(file("sales_2024xx05.csv"))).getPartitionPath(partitions))
      .failed.get.isInstanceOf[IllegalArgumentException])
  }

  @Test
  def placeholdersInPathsResolveFromFlowThenGeneralPropertiesThenFileProperties(): Unit = {
    val root = folder()
    // The flow's own hdfsRootPath, /lake, wins over the general one. ${country} is defined in no
    // property, so it survives the read unresolved.
    val flow = flows(writeConfiguration(root, to = "${hdfsRootPath}/${datasource}/${country}", properties = """<property name="hdfsRootPath" value="/lake"/>""",
      pre = taskXml("FilenameMapperTask", Map("out" -> "${datasource}_out")))).head
    assertEquals("/lake/sales/${country}", flow.to.getPath)
    // The file's country property fills the placeholder that was left over.
    assertEquals("/lake/sales/es", PathUtils.replaceIngestionFileProperty(flow.to.getPath, file("a.csv", "country" -> "es")))
    assertEquals(s"$root/archive/sales", flow.archive.getPath)
    // Placeholders in task parameters are resolved at read time too.
    assertEquals(Some("sales_out"), flow.preIngestionTasks.head.getParameter("out"))
    // The errors path holds only ${datasource}, already resolved, so the country property leaves
    // it unchanged.
    assertEquals(s"$root/errors/sales", flow.errors.get.getPath(List(ConfigurationProperty("country", "es"))))
  }

  @Test
  def aFlowIsEnabledOnlyWhileHBaseSaysSo(): Unit = {
    val service = new FeedConfigurationService()(new FeedConfigurationServiceModule(Some(LocalHBase.PropertiesFile)))
    val (root, id) = (folder(), UUID.randomUUID())
    write(root.resolve("in/sales_20240101.csv"))
    val path = writeConfiguration(root, id).toString
    // Without an override, the reader asks HBase, where this new id has not been enabled.
    assertFalse(reader.readConfiguration(path).get.dataFlows.head.enabled)
    assertTrue(reader.readConfiguration(path, Some(true)).get.dataFlows.head.enabled)
    // Running a disabled flow still reports success but leaves the file in in/.
    assertTrue(new DataIngestionManager(parameters)(module).runIngestionDataFlows(reader.readConfiguration(path).get))
    assertEquals(List("in/sales_20240101.csv"), files(root, "in"))
    // Enabling and then disabling through the service changes what the reader returns on its next
    // read.
    service.enable(id, "", INGESTION, "tester")
    assertTrue(reader.readConfiguration(path).get.dataFlows.head.enabled)
    service.disable(id, "", INGESTION, "tester")
    assertFalse(reader.readConfiguration(path).get.dataFlows.head.enabled)
  }

  @Test
  def integrityCheckersAreChosenByName(): Unit = {
    val root = folder()
    // Five files: a.csv with a matching MD5 in the second field of a.crc, b.csv with a wrong
    // checksum, an empty c.csv, a d.gz that is not gzip and a valid one-byte e.gz.
    write(root.resolve("in/a.csv"), "a\n")
    write(root.resolve("in/a.crc"), s"x;${DigestUtils.md5Hex("a\n")}")
    write(root.resolve("in/b.csv"), "b\n")
    write(root.resolve("in/b.crc"), "x;0")
    write(root.resolve("in/c.csv"), "")
    write(root.resolve("in/d.gz"), "not gzip")
    val out = new GZIPOutputStream(java.nio.file.Files.newOutputStream(root.resolve("in/e.gz"))); out.write(1); out.close()
    val in = new LocalFileManager().getDirectoryFiles(s"$root/in").map(f => f.filename -> f).toMap
    // Builds the checker from its name and parameters and keeps the names it passes, in the listed
    // order.
    def passing(name: String, parameters: (String, String)*) = {
      val checker = IntegrityCheckerFactory.getIngestionFileChecker(name, parameters.map { case (k, v) => ConfigurationIngestionTaskParameter(k, v) }.toList)
      List("a.csv", "b.csv", "c.csv", "d.gz", "e.gz").filter(n => checker.check(in(n)))
    }
    // none passes every file.
    assertEquals(List("a.csv", "b.csv", "c.csv", "d.gz", "e.gz"), passing("none"))
    // GZIP rejects the broken d.gz and the empty c.csv but passes non-empty files that are not
    // gzip at all.
    assertEquals(List("a.csv", "b.csv", "e.gz"), passing("GZIP"))
    // crcPosition 1 is the second ;-separated field. Only a.csv has both the .csv extension and a
    // matching checksum.
    assertEquals(List("a.csv"), passing("CRC", "fileExtension" -> ".csv", "crcExtension" -> ".crc", "crcPosition" -> "1", "fieldSeparator" -> ";"))
    // time rejects every file that was just written.
    assertEquals(Nil, passing("time"))
    // The default name maps to TimeIntegrityChecker.
    assertEquals(TimeIntegrityChecker, IntegrityCheckerFactory.getIngestionFileChecker(IntegrityCheckerFactory.Default))
    // A file last modified six minutes ago passes that checker.
    assertTrue(TimeIntegrityChecker.check(in("a.csv").copy(lastModifiedDateTime = new DateTime().minusMinutes(6))))
  }
}
