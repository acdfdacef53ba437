/*
 * For each ingestion file not flagged for HDFS archiving, sets POSIX permissions on the data
 * flow's target directory and then on the file's partitioned target path. It does this through the
 * injected HDFS file manager. Both permission sets are parsed once per run from the task
 * parameters posixFilePermissions and posixDirectoryPermissions. A successful context carrying the
 * same data flow and file list is then returned.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import java.nio.file._
import java.nio.file.attribute.{PosixFilePermission, PosixFilePermissions}

import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.file.{FileManager, IngestionFile}
import com.ixvoza.bda.datasourcing.ingestion.configuration._
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.utils.PathUtils
import org.slf4j.LoggerFactory
import scaldi.Injector

import scala.collection.JavaConversions._

class UpdateFilePermissionsTask(ingestionTaskConfiguration: ConfigurationIngestionTask)
                               (implicit inj: Injector) extends IngestionTask(ingestionTaskConfiguration) {

  private val logger = LoggerFactory.getLogger(getClass)
  private val hdfsFileManager = inject[FileManager](identified by 'hdfsFileManager)

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [$ingestionTaskConfiguration]")

    // PosixFilePermissions.fromString expects the nine-character symbolic form such as rw-r-----
    // and throws IllegalArgumentException on anything else, which aborts the task before any path
    // is touched.
    val posixFilePermissions = PosixFilePermissions.fromString(getParameterOrDefault("posixFilePermissions"))
      .toSet
    val posixDirectoryPermissions = PosixFilePermissions.fromString(getParameterOrDefault("posixDirectoryPermissions"))
      .toSet

    // Both gets throw NoSuchElementException when there is no context or it has no file list, so a
    // prior task must have supplied them.
    val ingestionFiles: List[IngestionFile] = context.get.getIngestionFiles.get
    val dataFlow: ConfigurationDataFlow = extractDataFlowFromContext(context)

    // The directory is set before the file for each entry, so the shared root directory is set
    // again for every file that is processed.
    ingestionFiles.filter(!_.isArchiveToHDFS).foreach { ingestedFile =>
      setCsvRootDirectoryPermissions(posixDirectoryPermissions, dataFlow, ingestedFile)
      setCsvFilePermissions(posixFilePermissions, dataFlow, ingestedFile)
    }

    Some(new IngestionTaskContext {
      override def getConfigurationDataFlow: Option[ConfigurationDataFlow] = Some(dataFlow)
      override def getIngestionFiles: Option[List[IngestionFile]] = Some(ingestionFiles)
      override def isSuccess: Boolean = true
    })
  }

  private def setCsvFilePermissions(posixFilePermissions: Set[PosixFilePermission], dataFlow: ConfigurationDataFlow, ingestedFile: IngestionFile): Unit = {
    val partitionBuilder = new PartitionBuilder(dataFlow.to.getPartitions, Some(ingestedFile))
    val partitionPath = partitionBuilder.getPartitionPath(dataFlow.to.getPartitions)
    // The target path has the file's property placeholders replaced and the partition path
    // appended, and an empty result makes hdfsPath.get throw.
    val hdfsPath = PathUtils.joinPaths(PathUtils.replaceIngestionFileProperty(dataFlow.to.getPath, ingestedFile), partitionPath)
    val pathToFile = Paths.get(hdfsPath.get, ingestedFile.filename).toString

    setPermissions(pathToFile, posixFilePermissions)
  }

  private def setCsvRootDirectoryPermissions(posixDirectoryPermissions: Set[PosixFilePermission], dataFlow: ConfigurationDataFlow, ingestedFile: IngestionFile): Unit = {
    // The file's own properties are turned into configuration properties so that they can be
    // appended to the data flow's list.
    val ingestionFileProperties: List[ConfigurationProperty] = ingestedFile.properties.map {ingestionProperty =>
      ConfigurationProperty(ingestionProperty.propertyName, ingestionProperty.propertyValue)
    }
    val mergedPropertiesList = dataFlow.getProperties ::: ingestionFileProperties

    // The path is read from a copy whose properties are the data flow's followed by the file's,
    // while the original data flow passed in stays unchanged.
    val mergedDataFlow = dataFlow.copy(to = dataFlow.to.copy(properties = mergedPropertiesList))

    setPermissions(mergedDataFlow.to.getPath, posixDirectoryPermissions)
  }

  private def setPermissions(path: String, permissions: Set[PosixFilePermission]) = {
    hdfsFileManager.setPermissions(permissions, path)
  }

}
