/*
 * Picks the ingestion files of a data flow and prepares them for compaction. getIngestionFiles
 * lists the source directory, narrowed to the task's own files when it has any. The two size
 * filters split that list against one threshold, and groupFiles packs the small files into
 * size-bounded batches in their original order. The errors path is resolved per file from its
 * properties.
 */
package com.ixvoza.bda.datasourcing.utils

import com.ixvoza.bda.datasourcing.file.{FileManager, IngestionFile}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationProperty}
import com.ixvoza.bda.datasourcing.ingestion.task.IngestionTaskContext

object IngestionFileUtils {

  def getIngestionFiles(context: Option[IngestionTaskContext], localFileManager: FileManager): List[IngestionFile] = {
    // Both Options must be defined; calling get on None throws.
    val dataFlow = context.get.getConfigurationDataFlow.get
    if (context.get.getIngestionFiles.isEmpty) {
      localFileManager
        .getDirectoryFiles(dataFlow.from.getPath, dataFlow.from.getFilePattern)
    } else {
      // The intersection keeps directory-listing order and depends on IngestionFile equality.
      localFileManager
        .getDirectoryFiles(dataFlow.from.getPath, dataFlow.from.getFilePattern)
        .intersect(context.get.getIngestionFiles.get)
    }
  }

  /**
   * Strict "<" here and ">=" below put each file in exactly one of the two lists.
   */
  def getFilesToConcatenate(inputFiles: List[IngestionFile], idealCompressedFileSize: Long): List[IngestionFile] = {
    inputFiles.filter(ingestionFile =>
      ingestionFile.size < idealCompressedFileSize)
  }

  def getFilesAlreadyWithRightSize(inputFiles: List[IngestionFile], idealCompressedFileSize: Long): List[IngestionFile] = {
    inputFiles.filter(ingestionFile =>
      ingestionFile.size >= idealCompressedFileSize)
  }

  def groupFiles(ingestionFiles: List[IngestionFile], maxGroupSizeBytes: Long): List[List[IngestionFile]] = {
    ingestionFiles
      .foldRight(List[List[IngestionFile]]()) { (file, groupedList) =>
        addFile(groupedList, file, maxGroupSizeBytes)
      }
  }

  /* Adds the file to the first group if that group is still smaller than maxGroupSizeBytes,
     otherwise the file starts a new group in front of the existing ones.
  */
  private def addFile(groupedFiles: List[List[IngestionFile]], file: IngestionFile, maxGroupSizeBytes: Long): List[List[IngestionFile]] = {
    groupedFiles match {
      // The size check runs before adding, so a group can end above maxGroupSizeBytes.
      case head :: tail if groupSize(head) < maxGroupSizeBytes  => (file :: head) :: tail
      case _                                                    => List(file) :: groupedFiles
    }
  }

  private def groupSize(group: List[IngestionFile]): Long = group.map(_.size).sum

  /**
    * Resolves the errors path of the data flow, using the file's properties as dynamic properties.
    */
  def getErrorsPathFromContextAndFile(context: ConfigurationDataFlow, file: IngestionFile): String = {
    // Throws when the data flow has no errors configuration.
    context.errors.get.getPath(file.properties.map { prop => new ConfigurationProperty(prop.propertyName, prop.propertyValue) })
  }
}
