/*
 * Chooses which files a consolidation pass rewrites and how many output partitions it should use,
 * filling any unset bound of the size range with a default. getFilesToProcess keeps files whose
 * size is outside the range, and returns an empty set when the range is invalid or there is too
 * little to merge. getFilesInPartitionNumber then divides the total size by the minimum file size.
 */
package com.ixvoza.bda.datasourcing.conversion.operation.impl

import com.ixvoza.bda.datasourcing.conversion.operation.transformation.Transformation
import com.ixvoza.bda.datasourcing.file.{FileProperties, FileSizeRange}
import com.ixvoza.bda.datasourcing.utils.Constants.ConsolidateProperties._
import org.slf4j.{Logger, LoggerFactory}

/**
  * Consolidates given files according to specified file size range.
  */
object Consolidate extends Transformation {
  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  // Selects the files outside the size range, provided the range is valid and there is enough to consolidate.
  override def getFilesToProcess(fileSizeRange: FileSizeRange, fileProperties: Set[FileProperties]): Set[FileProperties] = {
    val minFileSize = fileSizeRange.minFileSize.getOrElse(DefaultMinFileSize)
    val maxFileSize = fileSizeRange.maxFileSize.getOrElse(DefaultMaxFileSize)

    // Files exactly at a bound are kept out because both comparisons are strict.
    val filteredFileProperties = fileProperties
      .filter(file => file.fileSize < minFileSize || file.fileSize > maxFileSize)

    val filteredFileSizeSum = filteredFileProperties.toList.map(_.fileSize).sum

    if(minFileSize >= HDFSMinimumFileSize && minFileSize <= maxFileSize) {
      // A batch is skipped only when both checks fail: below the file-count threshold, files of 10
      // and 20 with minimum 100 total 30 and are skipped, but one file of 150 is not.
      if (filteredFileProperties.size < MinimumNumberOfSmallFiles
         && filteredFileSizeSum  < minFileSize) {
        logger.info(s"Not enough files for consolidation: number of files ${filteredFileProperties.size}, total file size $filteredFileSizeSum.")
        Set()
      }
      else {
        logger.info(s"Consolidation operation will be executed with file size range: [$minFileSize; $maxFileSize].")
        filteredFileProperties
      }
    }
    else {
      logger.error(s"Not valid file size range: [$minFileSize; $maxFileSize]. Minimum file size required $HDFSMinimumFileSize.")
      Set()
    }
  }

  override def getFilesInPartitionNumber(fileSizeRange: FileSizeRange, fileProperties: Set[FileProperties]): Int = {
    val minFileSize = fileSizeRange.minFileSize.getOrElse(DefaultMinFileSize)
    // For a 250 total and minimum 100 this gives 2.5, floored to 2; an empty set or a total below
    // the minimum yields 1.
    val numberOfPartitionsDouble = fileProperties.toList.map(_.fileSize).sum.toDouble / minFileSize
    if (numberOfPartitionsDouble < 1) 1 else math.floor(numberOfPartitionsDouble).toInt
  }
}
