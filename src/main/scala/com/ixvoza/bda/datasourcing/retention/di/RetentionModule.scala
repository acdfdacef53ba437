/*
 * Wires the retention job's dependencies with Scaldi. It binds an XML policy reader and the
 * file-system, file-manager and partition-manager factories, then four HBase repositories that all
 * read the HBase config path from the command line. It also binds an already-initialised manifest
 * reader and an event publisher with one listener.
 */
package com.ixvoza.bda.datasourcing.retention.di

import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.listener.DatasourcingEventListener
import com.ixvoza.bda.datasourcing.file._
import com.ixvoza.bda.datasourcing.repository._
import com.ixvoza.bda.datasourcing.repository.hbase._
import com.ixvoza.bda.datasourcing.retention.configuration.{RetentionPolicyConfigurationReader, RetentionPolicyXmlConfigurationReader}
import com.ixvoza.bda.datasourcing.retention.CommandLineParametersConfiguration
import com.ixvoza.bda.datasourcing.utils.ManifestReader
import scaldi.Module

class RetentionModule(commandLineParameters: CommandLineParametersConfiguration) extends Module {
  bind[RetentionPolicyConfigurationReader] to new RetentionPolicyXmlConfigurationReader
  bind[FileSystemFactory] to new FileSystemFactoryImpl

  /**
   * Kept as a field so the bound instance is also reachable directly on the module.
   */
  val fileManagerFactory = new FileManagerFactory
  bind[FileManagerFactory] to fileManagerFactory

  bind[PartitionManagerFactory] to new PartitionManagerFactory

  val manifestReader = new ManifestReader
  // init runs while the module is being constructed.
  manifestReader.init
  // The bound instance has already run init, so injected users never see it uninitialised.
  bind[ManifestReader] to manifestReader

  // Each repository gets its own instance, and the path is always wrapped in Some.
  bind[RequestRepository] to new HBaseRequestRepository(Some(commandLineParameters.hBaseConfigPath))

  bind[RequestHistoryRepository] to new HBaseRequestHistoryRepository(Some(commandLineParameters.hBaseConfigPath))

  bind[FileMetadataRepository] to new HBaseFileMetadataRepository(Some(commandLineParameters.hBaseConfigPath))

  bind[EventRepository] to new HBaseEventRepository(Some(commandLineParameters.hBaseConfigPath))

  // The publisher's listener list holds exactly one DatasourcingEventListener.
  bind[SequentialEventPublisher] to new SequentialEventPublisher(List(new DatasourcingEventListener))
}
