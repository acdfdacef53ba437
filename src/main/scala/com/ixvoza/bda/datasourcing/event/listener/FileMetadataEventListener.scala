package com.ixvoza.bda.datasourcing.event.listener

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain._
import com.ixvoza.bda.datasourcing.event.types._
import com.ixvoza.bda.datasourcing.event.{EventContext, EventListener, EventType}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.service.{FileMetadataService, RequestService}
import com.ixvoza.bda.datasourcing.utils.{FileUtils, PathUtils}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

/**
  * Implements operations for listening to file metadata events when they are triggered.
  *
  * @param inj the injected dependencies.
  */
class FileMetadataEventListener(implicit val inj: Injector) extends EventListener with Injectable {
  private val logger = LoggerFactory.getLogger(this.getClass)
  private val fileMetadataService = inject[FileMetadataService]
  private val requestService = inject[RequestService]

  /**
    * Saves the file metadata and, unless the file is archived to HDFS, an ingestion request
    * when a file ingestion ends.
    *
    * @param eventType    the event type to listen for in order to trigger.
    * @param eventContext the context related to the event that is triggered.
    */
  override def triggerEvent(eventType: EventType, eventContext: EventContext): Unit = {
    eventType match {
      case event: EndOfFileIngestion =>
        logger.info("Triggering end of file ingestion event")
        // A new id is drawn on every event, so the same file ending twice gives two metadata
        // records. The request below reuses this id to link to its metadata.
        val fileId = UUID.randomUUID
        val configurationId = event.dataFlow.configurationId
        val filePath = PathUtils.replaceIngestionFileProperty(event.dataFlow.to.getPath, event.ingestionFile)
        val partitionBuilder = new PartitionBuilder(event.dataFlow.to.getPartitions, Some(event.ingestionFile))
        val partitionsPath = partitionBuilder.getPartitionPath(event.dataFlow.to.getPartitions)
        val fileMetadata = FileMetadata(fileId, configurationId, event.ingestionFile.filename, FileUtils.getFileType(event.ingestionFile.filename),
          event.ingestionFile.size, filePath, partitionsPath, event.ingestionFile.checksum, event.ingestionFile.lastModifiedDateTime)
        // Metadata is saved before the request. If saving throws, no request is added for the
        // file.
        fileMetadataService.saveFileMetadata(fileMetadata)
        val createdOn = new DateTime
        // A new request has not been updated yet, so both timestamps hold the same instant.
        val updatedOn = createdOn

        // Files archived to HDFS get a metadata record but no ingestion request.
        if (!event.ingestionFile.isArchiveToHDFS) {
          // The request gets its own UUID, separate from fileId, and starts as Ingested with zero
          // retries.
          val request = Request(Some(event.ingestionFile.filename), event.ingestionFile.checksum, UUID.randomUUID(), fileId, configurationId, filePath,
            RequestType.Ingestion, createdOn, updatedOn, RequestStatus.Ingested, retries = 0)
          requestService.addRequest(request)
        }
      case _ =>
    }
  }
}
