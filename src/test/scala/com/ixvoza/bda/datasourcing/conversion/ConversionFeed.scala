/*
 * Builds a throwaway conversion feed for tests. It takes a temporary root and a rewritten copy of
 * conf/conversion.xml, and enables a fresh configuration id in the local HBase while it is being
 * constructed. ingest writes a file under year/month/day/jobid directories and registers it as the
 * ingestion service does: a FileMetadata row plus a Request in Ingested status. parameters and run
 * drive conversion commands against this feed, while statuses and parquet read back request
 * history and converted rows. InProcessSubmit records spark2-submit command lines and runs them in
 * this JVM, so jobs that would be submitted also go through run.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.nio.file.{Files, Path, Paths, StandardCopyOption}
import java.util.UUID

import com.ixvoza.bda.datasourcing.command.CommandFactory
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConversionCommandLineParameters, SparkConfigProperties}
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.conversion.parser.{ConversionServiceCommandLineParser, ConversionUtilitiesCommandLineParser}
import com.ixvoza.bda.datasourcing.conversion.spark.SparkSubmitJobExecutor
import com.ixvoza.bda.datasourcing.domain._
import com.ixvoza.bda.datasourcing.repository.hbase.{HBaseFileMetadataRepository, HBaseRequestHistoryRepository, HBaseRequestRepository}
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType
import com.ixvoza.bda.{LocalHBase, LocalSpark}
import org.joda.time.DateTime

/**
 * A feed of the sample conf/conversion.xml under a temporary root, enabled in the local HBase, with
 * ingested files registered as the ingestion service registers them.
 */
class ConversionFeed(edit: String => String = identity) {
  // Referenced only so LocalSpark and its session are initialised when a feed is built.
  LocalSpark.session
  val root: Path = Files.createTempDirectory("feed")
  val configurationId: UUID = UUID.randomUUID()
  val fromPath = s"$root/landing/sales"
  val configFile: String = {
    // The edit runs on the raw XML before the replacements, so any copy of the literal id it
    // leaves in place also becomes this feed's id; a copy that should keep its own id must be
    // changed inside the edit.
    val xml = edit(new String(Files.readAllBytes(Paths.get("conf/conversion.xml"))))
      .replace("6f1c2a52-1d5e-4c4b-9a43-0c6f2d1e7a01", configurationId.toString).replace("/tmp/bda", root.toString)
    Files.write(root.resolve("conversion.xml"), xml.getBytes).toString
  }
  private val hbase = Some(LocalHBase.PropertiesFile)
  private val requests = new HBaseRequestRepository(hbase)
  private val history = new HBaseRequestHistoryRepository(hbase)
  private val fileMetadata = new HBaseFileMetadataRepository(hbase)
  // Runs at construction, so the configuration is enabled as a CONVERSION feed before any file is
  // ingested.
  new FeedConfigurationService()(new FeedConfigurationServiceModule(hbase))
    .enable(configurationId, root.toString, FeedConfigurationType.CONVERSION, "tester")

  /**
   * Lines are joined with newlines plus a trailing newline, e.g. ("a", "b") is written as
   * "a\nb\n".
   */
  def ingest(name: String, day: Int, lines: String*): FileMetadata = ingestBytes(name, day, lines.mkString("", "\n", "\n").getBytes)

  def ingestBytes(name: String, day: Int, content: Array[Byte]): FileMetadata = {
    // The day is not zero-padded, so day 1 gives day=1, the same form parquet(day) reads.
    val partitions = s"year=2026/month=12/day=$day/jobid=1"
    val file = Files.write(Files.createDirectories(Paths.get(fromPath, partitions)).resolve(name), content)
    // The recorded size is the size of the file just written, and the creation time is now.
    val metadata = FileMetadata(UUID.randomUUID(), configurationId, name, "csv", Files.size(file), fromPath, partitions, None, new DateTime())
    fileMetadata.insert(metadata)
    // The request is linked to the file by fileId and starts as Ingested with 0 retries, which is
    // the state conversion picks up.
    requests.insert(Request(Some(name), None, UUID.randomUUID(), metadata.fileId, configurationId, fromPath,
      RequestType.Ingestion, metadata.createdOn, metadata.createdOn, RequestStatus.Ingested, 0))
    metadata
  }

  /**
   * History is sorted oldest first, so callers take .last as the current status.
   */
  def statuses(file: FileMetadata): List[RequestStatus] =
    history.getRequestHistoryByFileId(file.fileId).sortBy(_.createdOn.getMillis).map(_.request.status)

  def parameters(command: String): ConversionCommandLineParameters = ConversionCommandLineParameters(
    commandName = Some(command), commandConfigurationFilePath = Some(configFile), conversionFromPath = Some(fromPath),
    conversionConfigurationId = Some(configurationId), hbaseConfigurationFilePath = hbase,
    voltageApiConfigurationFilePath = Some("conf/voltage_api.properties"),
    userCredentialsConfigurationFilePath = Some("conf/user_credentials.properties"),
    errorReportingFolder = Some(s"$root/quality"),
    sparkConfigProperties = SparkConfigProperties(Some("conf/spark.properties"), Map(), Map()))

  def run(parameters: ConversionCommandLineParameters): Status =
    CommandFactory.getCommand(parameters)(new ConversionModule(parameters)).execute()

  /**
   * Each row is reduced to its first three fields, dropping later columns. For example, a row
   * holding 8, 80.0 and HAL gives "8|80.0|HAL".
   */
  def parquet(day: Int): Set[String] = LocalSpark.session.read
    .parquet(s"$root/parquet/sales/year=2026/month=12/day=$day").collect().map(_.mkString("|").split("\\|").take(3).mkString("|")).toSet

  /**
   * Records each spark2-submit command and runs it in this JVM as the submitted program would run in
   * its working directory: the shipped files first copied there, then the command line parsed by the
   * submitted main class's parser.
   */
  class InProcessSubmit extends SparkSubmitJobExecutor {
    /**
     * Command lines are appended in submission order, so tests can count submissions and inspect
     * the first.
     */
    var commands: List[Seq[String]] = Nil

    override def submitJob(command: Seq[String]): Status = {
      commands :+= command
      // Takes the value after --files, split on commas; only the jobLoad_ files are copied into
      // the current directory under their bare names, and they are deleted in the finally block
      // even when the run fails.
      val shipped = command(command.indexOf("--files") + 1).split(",").map(Paths.get(_))
      val copied = shipped.filter(_.getFileName.toString.startsWith("jobLoad_"))
        .map(file => Files.copy(file, file.getFileName, StandardCopyOption.REPLACE_EXISTING))
      try {
        // The program arguments are everything after the jar path in the command.
        val arguments = command.drop(command.indexOf(bdaJarFullPath) + 1).toArray
        // The --class value picks the parser: the utilities parser for DataConversionUtilities,
        // otherwise the service parser.
        val parser = if (command(command.indexOf("--class") + 1).endsWith("DataConversionUtilities"))
          new ConversionUtilitiesCommandLineParser("", "", "").getParser() else new ConversionServiceCommandLineParser("", "", "").getParser()
        // .get throws if the command line doesn't parse, which fails the submission loudly.
        val parsed = parser.parse(arguments, ConversionCommandLineParameters()).get
        // This is the enclosing feed's run, so the submitted job's Status is returned to the
        // caller.
        run(parsed)
      } finally copied.foreach(Files.delete)
    }
  }
}
