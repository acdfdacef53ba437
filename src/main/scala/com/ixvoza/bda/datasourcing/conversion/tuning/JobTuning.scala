package com.ixvoza.bda.datasourcing.conversion.tuning

import com.ixvoza.bda.datasourcing.domain.FileMetadata

trait JobTuning {
  /**
   * How many of one feed's files fill one Spark job.
   */
  def getOptimalNumOfParallelInputs(files: List[FileMetadata], minFiles: Int, maxFiles: Option[Int]): Int
}

/**
 * A job takes all the pending files of its feed, at least minFiles and at most maxFiles, and never less than one.
 */
class SparkJobTuning extends JobTuning {
  override def getOptimalNumOfParallelInputs(files: List[FileMetadata], minFiles: Int, maxFiles: Option[Int]): Int = {
    val wanted = math.max(files.size, minFiles)
    math.max(1, maxFiles.fold(wanted)(math.min(wanted, _)))
  }
}
