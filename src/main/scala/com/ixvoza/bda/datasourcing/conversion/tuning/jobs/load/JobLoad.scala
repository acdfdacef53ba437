/*
 * Describes one conversion job as a list of feed loads with a summed weight, builds a readable
 * YARN job name from the feeds' locations, and maps the job id to a JSON file name and path; add
 * returns a new instance rather than changing this one.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.nio.file.{Path, Paths}
import java.text.DecimalFormat
import java.util.UUID

import com.ixvoza.bda.datasourcing.utils.PathUtils

case class JobLoad(jobLoadId: UUID, feedsLoad: List[FeedLoad], weight: Double) {
  private val formatter = new DecimalFormat("#.##")

  def add(addFeedLoad: FeedLoad): JobLoad = {
    JobLoad(
      jobLoadId,
      addFeedLoad :: this.feedsLoad,
      this.weight + addFeedLoad.weight
    )
  }

  def getYarnJobName: String = {
    def removePrefixAndSuffixOnPath(dataLocation: String, prefixPath: String, suffixPath: String) = {
      // Only the prefix's length is used, so each location must actually begin with the common
      // prefix.
      dataLocation.substring(prefixPath.length).dropRight(suffixPath.length)
    }
    val prefixPath = PathUtils.commonPrefix(feedsLoad.map(_.dataLocation))
    val suffixPath = PathUtils.commonSuffix(feedsLoad.map(_.dataLocation))

    val prefixPart = if(prefixPath.isEmpty) "" else s"${prefixPath}{ "
    val suffixPart = if(suffixPath.isEmpty) "" else s" }${suffixPath}"
    val files = feedsLoad.map { feedLoad =>
      s"${removePrefixAndSuffixOnPath(feedLoad.dataLocation, prefixPath, suffixPath)}[${feedLoad.fileIds.size}-of-${feedLoad.totPendingFiles}]"
    }.mkString("|")
    // Example: weight 0.456 rounds to 46%; with prefix /d/ and suffix /in, feeds /d/a/in (2 of 5
    // files) and /d/b/in (1 of 1) give Conv-2-Feeds '/d/{ a[2-of-5]|b[1-of-1] }/in' (46% load).
    s"Conv-${feedsLoad.size}-Feeds '${prefixPart}${files}${suffixPart}' (${(weight * 100).round}% load)"
  }

  def getFileName: String = {
    JobLoad.getFileName(jobLoadId)
  }

  def getFilePath(folderPath: Option[Path]): Path = {
    JobLoad.getFilePath(jobLoadId, folderPath)
  }

}

object JobLoad {
  def getFileName(jobLoadId: UUID): String = {
    s"jobLoad_${jobLoadId}.json"
  }

  def getFilePath(jobLoadId: UUID, folderPath: Option[Path]): Path = {
    // Without a folder, the result is a relative path made of the file name alone.
    if (folderPath.isDefined) Paths.get(folderPath.get.toString, getFileName(jobLoadId)) else Paths.get(getFileName(jobLoadId))
  }
}
