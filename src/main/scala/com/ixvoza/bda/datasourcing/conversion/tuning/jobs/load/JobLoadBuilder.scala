/*
 * Collects file loads in a mutable buffer until hasResidualCapacity turns false, then build groups
 * them into a JobLoad. Each distinct pair of configuration id and file path becomes one FeedLoad
 * that holds its files' ids, their summed weight and a pending count. The job's weight is the
 * total of every file's weight.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.RequestStatuses
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.FileId

class JobLoadBuilder {
  private val filesLoad: scala.collection.mutable.ListBuffer[FileLoad] = scala.collection.mutable.ListBuffer()

  def addFileLoad(fileLoadAdd: FileLoad): JobLoadBuilder = {
    filesLoad += fileLoadAdd
    this
  }

  def numFilesLoaded: Int = filesLoad.size

  def totalJobLoad: Double = filesLoad.map(_.jobLoadWeight).sum

  /**
   * Strict comparison: a builder at 1.0, or short of it only by the rounding of the summed
   * weights (ten weights of 0.1), counts as full.
   */
  def hasResidualCapacity: Boolean = totalJobLoad < 1.0 - 1e-9

  def build(jobLoadId: UUID, requestStatuses: RequestStatuses): JobLoad = {
    // distinct keeps the first occurrence, so feeds come out in the order their first file was
    // added.
    val confIds = filesLoad.map(f => (f.configurationId, f.fileMetadata.filePath)).distinct

    val feedLoads = confIds
      .map(ids => buildFeedLoadForSelectedFiles(requestStatuses, ids._1, ids._2))
      .toList

    JobLoad(jobLoadId, feedLoads, totalJobLoad)
  }

  private def buildFeedLoadForSelectedFiles(requestStatuses: RequestStatuses, configurationId: FileId,
                                            filePath: String): FeedLoad = {
    val feedFilesLoad = filesLoad
      .filter(_.configurationId == configurationId)
      .filter(_.fileMetadata.filePath == filePath)
    val fileIds = feedFilesLoad.map(_.fileMetadata.fileId).toList
    // The pending count comes from the first matching file, so the files of one feed are expected
    // to share it.
    val totPendingFiles = feedFilesLoad.headOption.map(_.totPendingFiles).getOrElse(0)
    FeedLoad(configurationId, filePath, fileIds, feedFilesLoad.map(_.jobLoadWeight).sum, requestStatuses, totPendingFiles)
  }

  override def toString = s"JobLoadBuilder(filesLoad: $filesLoad, numFilesLoaded: $numFilesLoaded, totalJobLoad: $totalJobLoad, hasResidualCapacity: $hasResidualCapacity)"
}
