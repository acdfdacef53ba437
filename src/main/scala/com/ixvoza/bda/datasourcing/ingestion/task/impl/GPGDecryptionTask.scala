/*
 * Decrypts the encrypted files handed over by the previous task and passes the outcome on in a new
 * context. execute splits the context's files by the encrypted extension and moves encrypted files
 * that fail the integrity checker to the errors directory. It decrypts the rest with the injected
 * GPG helper, then forwards the skipped files plus, for each successful decryption, the encrypted
 * original flagged for HDFS archiving and the decrypted files found beside it. A failed decryption
 * moves only that file to errors and drops it, so the returned context still reports success.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.security.GPGSecurityHelper
import com.ixvoza.bda.datasourcing.utils.Constants
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import scala.util.{Failure, Success, Try}

class GPGDecryptionTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector) extends IngestionTask(ingestionTaskConfiguration) with Injectable {

  private val logger = LoggerFactory.getLogger(this.getClass)

  private val securityHelper = inject[GPGSecurityHelper]

  /**
   * The directory is the full path with the filename removed; the name pattern is the filename
   * without the encrypted extension. Each match takes over the encrypted file's properties.
   */
  private def findDecryptedFile(file: IngestionFile): List[IngestionFile] ={
    // the decrypted file sits next to the encrypted one, named without the encrypted extension
    localFileManager.getDirectoryFiles(file.fileFullPath.replace(file.filename, ""),
      file.filename.replace(Constants.DataIngestionProperties.EncryptedExtension, ""))
      .map(_.copy(properties = file.properties))
  }

  override def execute(context: Option[IngestionTaskContext], checker: IntegrityChecker): Option[IngestionTaskContext] = {

    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [${ingestionTaskConfiguration}]")

    val dataFlow = extractDataFlow(context)

    val (filesToProcess, filesToSkip) = extractIngestionFilesFromContext(context, dataFlow)
      .partition(_.filename.endsWith(Constants.DataIngestionProperties.EncryptedExtension))

    // A file that passes checker.check is kept for decryption; any other is sent to the errors
    // directory before any decryption is tried.
    val (encryptedFiles, errorFiles) = filesToProcess.partition(checker.check)

    moveFilesToErrorsDirectory(context, errorFiles, errorMessage = ingestionTaskConfiguration.taskName)

    // Unencrypted files keep their place ahead of the decryption results.
    val nextTaskFiles = filesToSkip:::encryptedFiles.flatMap(decryptFiles(context, _))

    //next task configuration and files wrapped up into context to pass
    Some(new IngestionTaskContext {
      override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] = Some(dataFlow)

      override def getIngestionFiles(): Option[List[IngestionFile]] = Some(nextTaskFiles)

      override def isSuccess(): Boolean = true
    })

  }

  private def extractDataFlow(context: Option[IngestionTaskContext]): ConfigurationDataFlow = {
    // Both the context and its data flow must be present, or the Option get calls throw.
    context.get.getConfigurationDataFlow().get
  }

  private def decryptFiles(context: Option[IngestionTaskContext], ingestionFile: IngestionFile): List[IngestionFile] = {
    // The passphrase file comes from the "passPhraseFile" task parameter; any exception from
    // decrypt becomes a Failure.
    Try(securityHelper.decrypt(ingestionFile.fileFullPath, getParameterOrDefault("passPhraseFile"))) match {
          case Success(_) =>
            logger.info(s"Added ${ingestionFile.filename} to be archived in hdfs")
            // The original comes first, marked for HDFS archiving, followed by whatever decrypted
            // files lie next to it.
            ingestionFile.copy(isArchiveToHDFS = true) :: findDecryptedFile(ingestionFile)
          case Failure(_) =>
            logger.error(s"Decryption Failed, moving ${ingestionFile.fileFullPath} to the error folder")
            moveFilesToErrorsDirectory(context, List(ingestionFile), errorMessage = ingestionTaskConfiguration.taskName)
            Nil
        }

  }
}
