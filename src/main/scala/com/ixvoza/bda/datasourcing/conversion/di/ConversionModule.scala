/*
 * Wires the conversion job's dependencies into a scaldi module by binding one implementation to
 * each service interface. The command-line parameters pick the HBase and Spark configuration files
 * and where quality reports go. Bindings declared with `to` are built by scaldi when first
 * injected. The two vals are built as soon as the module is constructed.
 */
package com.ixvoza.bda.datasourcing.conversion.di

import com.ixvoza.bda.datasourcing.conversion.action.factory.{
  ConfigurableConversionWorkflowFactory,
  ConversionWorkflowFactory
}
import com.ixvoza.bda.datasourcing.conversion.configuration.{
  ConfigurationConversionReader,
  ConversionCommandLineParameters,
  XmlConfigurationConversionReaderDecorator
}
import com.ixvoza.bda.datasourcing.conversion.hive.{HiveMetadata, HiveMetadataImpl}
import com.ixvoza.bda.datasourcing.conversion.operation.{
  DataOperationsManager,
  SequentialDataOperationsManager
}
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.conversion.postprocessor.{
  ConversionSessionFactory,
  ConversionSessionFactoryImpl
}
import com.ixvoza.bda.datasourcing.conversion.quality._
import com.ixvoza.bda.datasourcing.conversion.spark.{
  Spark,
  SparkJobExecutor,
  SparkSubmitJobExecutor,
  YarnSpark
}
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.{
  JobLoadParser,
  JobLoadParserImpl
}
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner.{
  JobsPlanGenerator,
  JobsPlanGeneratorImpl,
  JobsPlanner,
  JobsPlannerImpl
}
import com.ixvoza.bda.datasourcing.conversion.tuning.{JobTuning, SparkJobTuning}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.listener.DatasourcingEventListener
import com.ixvoza.bda.datasourcing.file.{
  FileManager,
  FileManagerFactory,
  FileSystemFactory,
  FileSystemFactoryImpl,
  HDFSFileManager,
  LocalFileManager,
  PartitionManagerFactory
}
import com.ixvoza.bda.datasourcing.repository._
import com.ixvoza.bda.datasourcing.repository.hbase._
import com.ixvoza.bda.datasourcing.service.util.{ServiceQuery, ServiceQueryImpl}
import com.ixvoza.bda.datasourcing.service.{
  FileMetadataService,
  RequestService,
  SynchronousFileMetadataService,
  SynchronousRequestService
}
import com.ixvoza.bda.datasourcing.utils.{ManifestReader, UUIDGenerator, UUIDGeneratorImpl}
import scaldi.Module

class ConversionModule(commandLineParameters: ConversionCommandLineParameters) extends Module {

  /**
   * One HBase configuration path is shared by all five HBase repositories below, so they all use
   * the same cluster settings.
   */
  val hbaseConfigPath = commandLineParameters.hbaseConfigurationFilePath

  // the reader is given its own injector instead of this module
  bind[ConfigurationConversionReader] to new XmlConfigurationConversionReaderDecorator()(
    new XmlConfigurationConversionReaderModule(commandLineParameters.hbaseConfigurationFilePath)
  )

  /**
   * The factory is kept in a val so that every injection of FileManagerFactory gets this one
   * instance.
   */
  val fileManagerFactory: FileManagerFactory = new FileManagerFactory()

  bind[FileManagerFactory] to fileManagerFactory
  bind[FileSystemFactory] to new FileSystemFactoryImpl()

  // Two FileManager bindings share a type, so injection points must name 'localFileManager or
  // 'hdfsFileManager to get one.
  bind[FileManager] identifiedBy 'localFileManager to new LocalFileManager()
  bind[FileManager] identifiedBy 'hdfsFileManager to new HDFSFileManager()
  bind[FileMetadataService] to new SynchronousFileMetadataService()
  bind[RequestService] to new SynchronousRequestService()
  // With an error-reporting folder, quality reports go to an HdfsReporterLog for that folder; when
  // the option is empty, the LogQualityReporter object is used.
  bind[QualityReporter] to commandLineParameters.errorReportingFolder
    .map(new HdfsReporterLog(_))
    .getOrElse(LogQualityReporter)
  bind[HiveMetadata] to new HiveMetadataImpl()

  bind[RequestHistoryRepository] to new HBaseRequestHistoryRepository(hbaseConfigPath)
  bind[FileMetadataRepository] to new HBaseFileMetadataRepository(hbaseConfigPath)
  bind[DataMetricRepository] to new HBaseDataMetricRepository(hbaseConfigPath)
  bind[EventRepository] to new HBaseEventRepository(hbaseConfigPath)
  bind[RequestRepository] to new HBaseRequestRepository(hbaseConfigPath)

  // The Spark configuration file path comes from the nested spark properties of the command line.
  bind[Spark] to new YarnSpark(
    commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath
  )
  // ServiceQueryImpl, JobLoadParserImpl and ConversionSessionFactoryImpl are bound as objects
  // rather than new instances.
  bind[ServiceQuery] to ServiceQueryImpl
  bind[JobsPlanGenerator] to new JobsPlanGeneratorImpl()
  bind[JobsPlanner] to new JobsPlannerImpl()
  bind[UUIDGenerator] to new UUIDGeneratorImpl
  bind[JobTuning] to new SparkJobTuning()
  bind[ConversionWorkflowFactory] to new ConfigurableConversionWorkflowFactory()
  bind[JobLoadParser] to JobLoadParserImpl

  /**
   * init is called before the reader is bound, so anything that injects ManifestReader gets one
   * that is already initialised.
   */
  val manifestReader: ManifestReader = {
    val reader = new ManifestReader()
    reader.init
    reader
  }

  bind[ManifestReader] to manifestReader
  // The publisher is given exactly one listener, DatasourcingEventListener.
  bind[SequentialEventPublisher] to new SequentialEventPublisher(
    List(new DatasourcingEventListener())
  )
  bind[ConversionSessionFactory] to ConversionSessionFactoryImpl
  bind[SparkJobExecutor] to new SparkSubmitJobExecutor()

  // The partition manager is looked up by the name "hdfs" from a new PartitionManagerFactory, not
  // from the shared fileManagerFactory above.
  bind[PartitionManager] to new PartitionManagerFactory().getFileManagerByName("hdfs")

  bind[DataOperationsManager] to new SequentialDataOperationsManager

}
