/*
 * Wires the ingestion service's dependencies into one Scaldi module: configuration reading, file
 * managers, event publishing, file upload, GPG security, services, HBase-backed repositories and
 * conversion sessions. The command-line parameters decide two things: the HBase configuration path
 * given to the configuration reader and to every repository, and which listeners the event
 * publisher gets. Bindings declared with `to` take a by-name expression, so each instance is built
 * on its first injection and then reused. The manifest reader, by contrast, is created and
 * initialised while the module itself is constructed.
 */
package com.ixvoza.bda.datasourcing.ingestion.di

import com.ixvoza.bda.datasourcing.conversion.postprocessor.{ConversionSessionFactory, ConversionSessionFactoryImpl}
import com.ixvoza.bda.datasourcing.conversion.quality.{LogQualityReporter, QualityReporter}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.listener.{DatasourcingEventListener, FileIngestionLog, FileMetadataEventListener}
import com.ixvoza.bda.datasourcing.file.{FileManager, FileSystemFactory, FileSystemFactoryImpl, HDFSFileManager, LocalFileManager}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{IngestionConfigurationReader, IngestionServiceCommandLineParameters, XmlIngestionConfigurationReaderDecorator}
import com.ixvoza.bda.datasourcing.ingestion.file.{FileUploader, SequentialFileUploader}
import com.ixvoza.bda.datasourcing.ingestion.task.IngestionTaskFactory
import com.ixvoza.bda.datasourcing.repository.hbase.{HBaseEventRepository, HBaseFileMetadataRepository, HBaseRequestHistoryRepository, HBaseRequestRepository}
import com.ixvoza.bda.datasourcing.repository.{EventRepository, FileMetadataRepository, RequestHistoryRepository, RequestRepository}
import com.ixvoza.bda.datasourcing.security.GPGSecurityHelper
import com.ixvoza.bda.datasourcing.service.{FileMetadataService, RequestService, SynchronousFileMetadataService, SynchronousRequestService}
import com.ixvoza.bda.datasourcing.utils.ManifestReader
import scaldi.Module

class IngestionModule(commandLineParameters: IngestionServiceCommandLineParameters) extends Module {

  // The decorator gets a separate nested module through its second parameter list, built from the
  // same HBase configuration path the repositories use.
  bind[IngestionConfigurationReader] to (new XmlIngestionConfigurationReaderDecorator()(new XmlIngestionConfigurationReaderModule(commandLineParameters.hbaseConfigurationFilePath)))

  bind[FileSystemFactory] identifiedBy 'fileSystemFactory to new FileSystemFactoryImpl

  // Both managers share the FileManager type, so they are told apart only by these symbol
  // identifiers, which injection points must name.
  bind[FileManager] identifiedBy 'hdfsFileManager to new HDFSFileManager
  bind[FileManager] identifiedBy 'localFileManager to new LocalFileManager

  bind[SequentialEventPublisher] to {
    // Unless the metadata parameter contains "disabled", all three listeners are registered;
    // otherwise only the ingestion log remains, so no metadata or datasourcing listener receives
    // events.
    if (!commandLineParameters.metadata.contains("disabled"))
      new SequentialEventPublisher(List(
        new FileIngestionLog,
        new FileMetadataEventListener,
        new DatasourcingEventListener))
    else new SequentialEventPublisher(List(
      new FileIngestionLog))
  }

  // inject resolves the publisher bound above from this same module, lazily, at the moment the
  // uploader is first requested.
  bind[FileUploader] to new SequentialFileUploader(inject[SequentialEventPublisher], commandLineParameters)

  bind[IngestionTaskFactory] to new IngestionTaskFactory
  bind[GPGSecurityHelper] to GPGSecurityHelper.apply

  bind[FileMetadataService ] to new SynchronousFileMetadataService()

  bind[RequestService] to new SynchronousRequestService()

  bind[QualityReporter] to LogQualityReporter

  /**
   * Built eagerly, so an exception from init surfaces when the module is constructed, not on first
   * injection.
   */
  val manifestReader = new ManifestReader
  manifestReader.init
  bind[ManifestReader] to manifestReader

  /**
   * One path, read once, is shared by all four repository bindings below.
   */
  val path = commandLineParameters.hbaseConfigurationFilePath
  bind[FileMetadataRepository] identifiedBy 'fileMetadataRepository to new HBaseFileMetadataRepository(path)
  bind[RequestRepository]  identifiedBy 'requestRepository to new HBaseRequestRepository(path)
  bind[RequestHistoryRepository]  identifiedBy 'requestHistoryRepository to new HBaseRequestHistoryRepository(path)
  bind[EventRepository] to new HBaseEventRepository(path)

  bind[ConversionSessionFactory] to ConversionSessionFactoryImpl

}
