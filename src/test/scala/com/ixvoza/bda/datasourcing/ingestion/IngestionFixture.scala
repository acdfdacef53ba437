/*
 * Builds ingestion configurations for the tests and runs them the way the program does. A test
 * makes a root with folder(), puts files in it with write(), and writes ingestion.xml with
 * writeConfiguration, optionally adding taskXml output as pre- or after-ingestion tasks. It then
 * runs the configuration with ingest or reads its flows with flows, and inspects the resulting
 * tree with files.
 */
package com.ixvoza.bda.datasourcing.ingestion

import java.nio.file.{Files, Path}
import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, IngestionServiceCommandLineParameters, XmlIngestionConfigurationReaderDecorator}
import com.ixvoza.bda.datasourcing.ingestion.di.{IngestionModule, XmlIngestionConfigurationReaderModule}

import scala.collection.JavaConverters._

/** Ingestion configurations written to temporary folders (in/, landing/, archive/, errors/) and run as the program does. */
object IngestionFixture {

  /**
   * Positions are start:end character offsets into the file name, with the end excluded. In a name
   * such as sales_YYYYMMDD.csv, 6:10 takes the four year digits after the underscore, 10:12 the
   * month and 12:14 the day.
   */
  val ByDate = """<partition name="year" position="6:10" source="filename"/><partition name="month" position="10:12" source="filename"/>""" +
    """<partition name="day" position="12:14" source="filename"/>"""
  /**
   * The job id partition has no position; its value comes from the run's generator.
   */
  val ByDateAndJob = ByDate + """<partition name="jobid" position="" source="jobid_generator"/>"""

  val parameters = IngestionServiceCommandLineParameters(hbaseConfigurationFilePath = Some(LocalHBase.PropertiesFile))
  /**
   * Lazy, so the HBase-backed module and reader are built on first use and then shared by every
   * test in this JVM.
   */
  lazy val module = new IngestionModule(parameters)
  lazy val reader = new XmlIngestionConfigurationReaderDecorator()(new XmlIngestionConfigurationReaderModule(parameters.hbaseConfigurationFilePath))

  def folder(): Path = { val root = Files.createTempDirectory("ingestion"); Files.createDirectories(root.resolve("in")); root }

  /**
   * Creates any missing parent folders, overwrites earlier content and returns the path written.
   */
  def write(path: Path, content: String = "a,b\n"): Path = { Files.createDirectories(path.getParent); Files.write(path, content.getBytes) }

  /** One data flow "sales" reading root/in; to, archive and errors paths use the ${datasource} tag. */
  def writeConfiguration(root: Path, id: UUID = UUID.randomUUID(), pre: String = "", after: String = "", properties: String = "",
                    partitions: String = ByDate, to: String = "${hdfsRootPath}/${datasource}", pattern: String = "sales_*"): Path =
    // $${datasource} yields a literal ${datasource} for the reader to resolve, while $root is
    // filled in here. The default to is a plain literal, so its placeholders also reach the reader
    // unresolved. Every call rewrites root/ingestion.xml.
    write(root.resolve("ingestion.xml"),
      s"""<configuration><generalConfiguration><properties><property name="hdfsRootPath" value="$root/landing"/></properties></generalConfiguration>
         |<dataFlows><dataFlow configurationId="$id" name="sales" description="sales" enabled="true">
         |<properties><property name="datasource" value="sales"/><property name="archive_file_local_filesystem" value="true"/>$properties</properties>
         |<preIngestionTasks>$pre</preIngestionTasks><from><path>$root/in</path><filePattern>$pattern</filePattern></from>
         |<to><path>$to</path><partitions>$partitions</partitions></to><afterIngestionTasks>$after</afterIngestionTasks>
         |<archive path="$root/archive/$${datasource}"/><metrics path="$root/metrics"/><errors path="$root/errors/$${datasource}"/>
         |</dataFlow></dataFlows></configuration>""".stripMargin)

  /**
   * Values go into the XML unescaped, so callers pass XML-escaped text such as &#10; for a
   * newline. The checker defaults to NONE and stopOnFailure is false.
   */
  def taskXml(name: String, parameters: Map[String, String] = Map(), checker: String = "NONE"): String =
    s"""<task name="$name" enabled="true" stopOnFailure="false"><integrityChecker name="$checker"/><parameters>""" +
      parameters.map { case (k, v) => s"""<parameter name="$k" value="$v"/>""" }.mkString + "</parameters></task>"

  /** The flows of a configuration, all enabled, without asking HBase. */
  def flows(configuration: Path): List[ConfigurationDataFlow] = reader.readConfiguration(configuration.toString, Some(true)).get.dataFlows

  /** Runs the configuration's flows through the DataIngestionManager with the program's module. */
  def ingest(configuration: Path): Boolean =
    // Some(true) forces the flows enabled, so no HBase feed state is needed. get fails if the
    // configuration cannot be read.
    new DataIngestionManager(parameters)(module).runIngestionDataFlows(reader.readConfiguration(configuration.toString, Some(true)).get)

  /** The regular files under root/sub, relative to root, sorted; Hadoop's hidden .crc files are left out. */
  def files(root: Path, sub: String = ""): List[String] = {
    val start = root.resolve(sub)
    // A missing folder lists as empty instead of making Files.walk fail.
    if (!Files.exists(start)) Nil
    else Files.walk(start).iterator.asScala.filter(p => Files.isRegularFile(p) && !p.getFileName.toString.startsWith("."))
      .map(p => root.relativize(p).toString).toList.sorted
  }
}
