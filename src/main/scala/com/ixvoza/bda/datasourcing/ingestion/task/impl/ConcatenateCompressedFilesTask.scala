/*
 * Merges small compressed ingestion files into larger compressed batches. Files from the incoming
 * context are split by the minimum size into ones to merge and ones left as they are. The ones to
 * merge are grouped and given integer ids, and each group is merged in parallel into one output
 * file under the data flow's source path. Inputs of groups that merged are then moved to archive
 * and inputs of groups that failed are moved to errors. The returned context lists the new merged
 * files plus the files that were left as they are.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.file.FileOperations
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.utils.Constants.DataIngestionProperties._
import com.ixvoza.bda.datasourcing.utils.{FileUtils, IngestionFileUtils, RegexUtils}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.slf4j.LoggerFactory
import scaldi.Injector

class ConcatenateCompressedFilesTask(ingestionTaskConfiguration: ConfigurationIngestionTask, val inj: Injector) extends IngestionTask(ingestionTaskConfiguration)(inj) {
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Used when building output names, to read partition values from the first file name of each
   * group.
   */
  private val inputFileRegex = getParameterOrDefault(InputFilenameRegex, "*")
  private val outputFileName = getParameterOrDefault(ConcatenatedOutputFileNamePropertyName)
  private val minimumNumberOfInputFiles = getParameterOrDefault(MinimumNumberOfInputFilesPropertyName, "10").toInt
  /**
   * One threshold with two roles: it decides which files need merging, and it is the target size
   * when those files are grouped.
   */
  private val minimumSizeOfInputFiles = getParameterOrDefault(MinimumSizeOfInputFilesPropertyName, "268435456").toLong
  private val outputCompressionFormat = getParameterOrDefault(OutputCompressionFormat, "gz")
  /**
   * Read without a default and passed unchanged to the streaming merge, which places it between
   * merged inputs.
   */
  private val fileSeparator = ingestionTaskConfiguration.getParameter(ConcatenationFileSeparator)

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {

    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [$ingestionTaskConfiguration]")

    val allIngestionFiles = IngestionFileUtils.getIngestionFiles(context, localFileManager)
    val filesToConcatenate = IngestionFileUtils.getFilesToConcatenate(allIngestionFiles, minimumSizeOfInputFiles)
    // Files already at or above the threshold skip merging and are added straight to the task
    // result.
    val filesAlreadyConcatenated = IngestionFileUtils.getFilesAlreadyWithRightSize(allIngestionFiles, minimumSizeOfInputFiles)

    val filesToConcatenateGrouped = groupFilesToConcatenate(filesToConcatenate, minimumSizeOfInputFiles)

    val successfullyConcatenatedFilesGrouped = concatenateFiles(filesToConcatenateGrouped, context,
      outputFileName, outputCompressionFormat)

    // Runs before the result is built, so inputs are already archived or in errors when the next
    // task gets the context.
    moveFilesToArchiveOrErrors(context, filesToConcatenate, filesAlreadyConcatenated, filesToConcatenateGrouped, successfullyConcatenatedFilesGrouped)

    logger.debug(s"Finished Task [${ingestionTaskConfiguration.getTaskName}]" +
      s" FilesAlreadyConcatenated=[${filesAlreadyConcatenated.length}] FilesToConcatenate=[${filesToConcatenate.length}]" +
      s" GroupFilesToConcatenate=[${filesToConcatenateGrouped.toList.length}] ConcatenatedFiles=[${successfullyConcatenatedFilesGrouped.keys.toList.length}]")

    val taskResultIngestionFiles: List[IngestionFile] =
      // Calling get here cannot hit None, because concatenateFiles drops failed groups from its
      // map.
      successfullyConcatenatedFilesGrouped.values.map(_.get).toList ::: filesAlreadyConcatenated

    // Reports success even when some groups failed, and the failures show only as inputs moved to
    // errors; context.get throws if no context was passed in.
    Some(new IngestionTaskContext {
      override def getConfigurationDataFlow():Option[ConfigurationDataFlow] = {
        context.get.getConfigurationDataFlow
      }

      override def getIngestionFiles(): Option[List[IngestionFile]] = Some(taskResultIngestionFiles)

      override def isSuccess(): Boolean = true
    })
  }

  /**
    * Check if there is any mismatch between number of concatenated files and files to concatenate.
    * If the are then move the files that belonged to the unmatched group to errors, and move the others to archive.
    *
    * @param context                        used to get ingestion files information
    * @param filesToConcatenate             files that needed to be concatenated
    * @param filesAlreadyConcatenated       files that were already concatenated
    * @param filesToConcatenateGrouped      files to concatenate after being grouped
    * @param successfullyConcatenatedFilesGrouped result of the concatenation
    */
  private def moveFilesToArchiveOrErrors(context: Option[IngestionTaskContext],
                                 filesToConcatenate: List[IngestionFile],
                                 filesAlreadyConcatenated: List[IngestionFile],
                                 filesToConcatenateGrouped: Map[Int, List[IngestionFile]],
                                 successfullyConcatenatedFilesGrouped: Map[Int, Option[IngestionFile]]): Unit = {
    // With nothing to merge, no file is moved and the files left as they are stay where they were.
    if (filesToConcatenate.nonEmpty) {
      // A group counts as failed when its id is missing from the result map, because
      // concatenateFiles keeps only groups that produced an output.
      val batchIdsWithErrors: List[Int] = filesToConcatenateGrouped.keys.filterNot(key => successfullyConcatenatedFilesGrouped.keys.exists(_ == key)).toList

      val successfullyConcatenatedFiles = filesToConcatenateGrouped.filterNot {
        case (id, _) => batchIdsWithErrors.contains(id)
      }

      val unsuccessfullyConcatenateFiles = filesToConcatenateGrouped.filter {
        case (id, _) => batchIdsWithErrors.contains(id)
      }

      moveFilesToArchiveDirectory(context, successfullyConcatenatedFiles.values.flatten.toList)
      moveFilesToErrorsDirectory(context, unsuccessfullyConcatenateFiles.values.flatten.toList, ingestionTaskConfiguration.taskName)
    }
  }

  private def groupFilesToConcatenate(filesToConcatenate: List[IngestionFile],
                              idealConcatenateFileSize: Long): Map[Int, List[IngestionFile]] = {
    // Ids come from the order of the groups, so three groups get keys 0, 1 and 2; the id later
    // fills the batch part of the output name.
    IngestionFileUtils.groupFiles(filesToConcatenate, idealConcatenateFileSize).zipWithIndex.map(_.swap).toMap
  }

  private def concatenateFiles(filesToConcatenate: Map[Int, List[IngestionFile]], context: Option[IngestionTaskContext],
                               outputConcatenatedFileName: String, outputCompressionFormat: String): Map[Int, Option[IngestionFile]] = {


   // Groups are merged concurrently; seq returns to a sequential map before the failed (None)
   // entries are filtered out.
   filesToConcatenate.par.map {
      case (groupId, files) =>
        // The whole group is read in the first file's compression format, with gz as the default
        // when no type is found.
        val inputCompressionFormat = FileUtils.getFileType(files.head.filename, "gz")
        val fileNamesToConcatenate = files.map(file => file.fileFullPath).toArray
        val firstFilename = files.head.filename
        val resultOutputFileName = getOutputFileName(context, groupId, firstFilename,
          inputFileRegex, outputConcatenatedFileName, outputCompressionFormat)
        val resultOutputFullFileName = getFullOutputFileName(context, resultOutputFileName)

        logger.info(s"Start concatenating file=[$resultOutputFileName]")

        val success: Boolean = FileOperations.concatFilesStreaming(inputCompressionFormat, fileNamesToConcatenate,
          outputCompressionFormat, resultOutputFullFileName, fileSeparator)

        // The new file gets the current time and a size of 0, not its real size on disk.
        if (success) {
          logger.info(s"Finished concatenating file=[$resultOutputFileName]")
          (groupId, Some(IngestionFile(resultOutputFileName, resultOutputFullFileName,
            new DateTime(), 0L, List.empty)))
        }
        else {
          // A failed merge may leave a partial output, so it is deleted and only the inputs are
          // kept for the move to errors.
          localFileManager.deleteFile(resultOutputFullFileName)
          (groupId, None)
        }
    }.seq.filter { case (_, files) => files.nonEmpty }
  }

  private def getOutputFileName(context: Option[IngestionTaskContext], groupOfFilesId: Int, inputFileName: String,
                              inputFileRegex: String, outputFileNameTemplate: String, outputFileType: String): String = {

    logger.info("Executing getOutputFileName method with parameters:" +
      s" groupOfFilesId ${groupOfFilesId.toString}," +
      s"inputFileName $inputFileName, " +
      s"outputFileNameTemplate $outputFileNameTemplate," +
      s"outputFileType $outputFileType")

    // get dataset partition names
    val partitionNames = context.get.getConfigurationDataFlow.get.to.partitions.map(_.name)
    // Maps each partition name of the target dataset to the value the regex captures from the
    // first file name.
    val partitionValues = RegexUtils.parseFirstMatch(inputFileRegex, partitionNames.toArray, inputFileName)

    // add to the partition values the current batch
    val outputFileValues = partitionValues + ("batch" -> groupOfFilesId.toString)

    // Fills the template with the partition values and the batch id to form the name before its
    // timestamp suffix.
    val outputFileName = RegexUtils.replaceAll(outputFileNameTemplate, outputFileValues)

    val dateTime: String = new DateTime().toString(DateTimeFormat.forPattern("yyyyMMddHHmmss"))
    // Result looks like name-yyyyMMddHHmmss.gz, with the timestamp taken to the second when each
    // group's name is built.
    s"$outputFileName-$dateTime.$outputFileType"
  }

  private def getFullOutputFileName(context: Option[IngestionTaskContext], outputFileName: String) = {
    // Outputs are written to the source path, the same place the data flow's inputs come from, and
    // not to the destination.
    context.get.getConfigurationDataFlow.get.from.getPath + s"/$outputFileName"
  }
}
