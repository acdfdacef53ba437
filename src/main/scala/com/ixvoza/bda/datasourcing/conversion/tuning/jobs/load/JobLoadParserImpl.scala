/*
 * Converts job loads to and from JSON and files, using scala.util.parsing.json. parseJsonFile
 * reads the file named by JobLoad.getFileName for an id and hands the text to parseJsonString,
 * which builds a JobLoad and its list of FeedLoad entries. toJsonStr goes the other way, and
 * writeToJsonFile saves its output under that same file name, optionally inside a folder. With no
 * folder, the file is written to the same relative name that parseJsonFile reads.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.io.{File, PrintWriter}
import java.nio.file.{Files, Path, Paths}
import java.util.UUID

import com.fasterxml.jackson.core.JsonParseException
import com.ixvoza.bda.datasourcing.domain.RequestStatus
import org.slf4j.LoggerFactory

import scala.io.Source
import scala.util.parsing.json.{JSON, JSONArray, JSONObject}

object JobLoadParserImpl extends JobLoadParser {

  private val logger = LoggerFactory.getLogger(this.getClass)

  override def parseJsonFile(jobLoadId: UUID): JobLoad = {

    val source = Source.fromFile(JobLoad.getFileName(jobLoadId))
    // getLines drops line breaks and mkString joins the lines with no separator; the finally
    // clause closes the file even if reading fails.
    val jobLoadJson: String = try source.getLines.mkString finally source.close()
    parseJsonString(jobLoadJson)
  }

  override def parseJsonString(jobLoadJson: String) : JobLoad = {

    try {
      // parseFull yields numbers as Double, hence the Double casts below; on malformed text it
      // returns None, so .get throws and the generic case wraps it.
      val parsed = JSON.parseFull(jobLoadJson).get.asInstanceOf[Map[String, Any]]
      new JobLoad(
        UUID.fromString(parsed.get("jobLoadId").asInstanceOf[Some[String]].get),
        parsed("feedsLoad").asInstanceOf[Seq[Map[String, Any]]].map { jFeedLoad =>
          val configurationId: UUID = UUID.fromString(jFeedLoad("configurationId").asInstanceOf[String])
          val dataLocation: String = jFeedLoad("dataLocation").asInstanceOf[String]
          val fileIds: Seq[UUID] = jFeedLoad("fileIds").asInstanceOf[Seq[String]].map(UUID.fromString(_))
          val weight: Double = jFeedLoad("weight").asInstanceOf[Double]
          // statuses are optional in the json
          val statuses = jFeedLoad.get("statuses")
          val totPendingFiles: Double = jFeedLoad("totPendingFiles").asInstanceOf[Double]
          // The count comes in as a Double and is rounded to a Long, e.g. 3.0 becomes 3; missing
          // statuses stay None.
          FeedLoad(
            configurationId,
            dataLocation,
            fileIds.toList,
            weight,
            if(statuses.isEmpty) None else Some(statuses.get.asInstanceOf[Seq[String]].map(RequestStatus.getStatus(_)).toList),
            totPendingFiles.round)
        }.toList,
        parsed.get("weight").asInstanceOf[Some[Double]].get
      )
    } catch {
      case cce: ClassCastException =>
        cce.printStackTrace()
        throw new IllegalArgumentException(s"Argument passed is an incomplete JobLoad json $jobLoadJson", cce)

      case jpe: JsonParseException =>
        throw new IllegalArgumentException(s"Argument passed is non a valid json $jobLoadJson", jpe)

      case e: Exception =>
        throw new IllegalArgumentException(s"Argument passed is non a valid JobLoad json $jobLoadJson", e)
    }
  }

  override def toJsonStr(jobLoad : JobLoad) : String = {

    new JSONObject(Map("jobLoadId" -> jobLoad.jobLoadId.toString,
      "weight" -> jobLoad.weight,
      "feedsLoad" -> new JSONArray(jobLoad.feedsLoad.map { feedLoad =>
        new JSONObject(Map(
          "configurationId" -> feedLoad.configurationId.toString(),
          "dataLocation" -> feedLoad.dataLocation,
          "weight" -> feedLoad.weight,
          "fileIds" -> new JSONArray(feedLoad.fileIds.map(_.toString())),
          "statuses" -> new JSONArray(feedLoad.statuses.getOrElse(Nil).map(_.value)),
          "totPendingFiles" -> feedLoad.totPendingFiles))
      })))
      .toString()

  }

  override def writeToJsonFile(jobLoad: JobLoad, folderPath : Option[Path]) = {

    val filePath: Path = folderPath match {
      case Some(path) =>
        // createDirectories also creates any missing parent folders.
        if (!Files.exists(path))
          Files.createDirectories(path)
        Paths.get(path.toString, JobLoad.getFileName(jobLoad.jobLoadId))

      case None => Paths.get(JobLoad.getFileName(jobLoad.jobLoadId))

    }

    // PrintWriter replaces an existing file with the same name.
    val pw = new PrintWriter(new File(filePath.toUri))
    try pw.write(toJsonStr(jobLoad)) finally pw.close()

  }

}
