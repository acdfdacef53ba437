/*
 * Adds helpers to SQLContext and DataFrame through the implicit conversions in UtilsDsl. The
 * helpers read parquet data laid out as basePath/year=/month=/day= directories over a date range,
 * and rewrite HDFS directories whose files are smaller than a target size. checkPathFilesSize and
 * checkDirectoryPathFilesSize call each other to walk a directory tree. Each leaf directory goes
 * to repartitionDirectory, and every visited path comes back paired with a
 * RepartitionDirectoryType. filterByDate keeps, for each partition group, the row whose date is
 * nearest to a target date.
 */
package com.ixvoza.bda.core.utils.df.spark

import com.github.nscala_time.time.Imports._
import com.ixvoza.bda.core.utils.BdaCoreUtils
import com.ixvoza.bda.core.utils.df.{CorrectlyPartitioned, FilteredDirectory, NotADirectory, NotAParquetDirectory, RepartitionDirectoryType, Repartitioned}
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{Column, DataFrame, SQLContext}
import org.apache.spark.sql.functions._
import org.joda.time.{DateTime, DateTimeZone}

import scala.annotation.tailrec
import scala.language.implicitConversions
import scala.util.Try

class SQLContextUtilsFunctions(self: SQLContext) {

  final def readFromPeriod(basePath: String, dateString: String, intervalDays: Integer) : DataFrame = {

    // Example: the 10th of a month with intervalDays 2 gives the 8th to the 12th, both included,
    // so five day paths.
    val start = BdaCoreUtils.FmtDateUtc.parseDateTime(dateString).minusDays(intervalDays)
    val end = BdaCoreUtils.FmtDateUtc.parseDateTime(dateString).plusDays(intervalDays)

    readFromPeriod(basePath, BdaCoreUtils.FmtDateUtc.print(start.getMillis), BdaCoreUtils.FmtDateUtc.print(end.getMillis))

  }

  final def readFromPeriod(basePath: String, start: String, end: String) : DataFrame = {

    val paths = UtilsDsl.getPathsPeriod(basePath, start, end)
    // keep only the paths that exist as directories
    val finalPaths = paths.flatMap { path =>
      // A lookup that throws counts as not a directory, so that day is skipped.
      val isDirectory = Try(FileSystem.get(self.sparkContext.hadoopConfiguration).isDirectory(new Path(path))).toOption
      if (isDirectory.isDefined && isDirectory.get) Seq(path) else Seq.empty[String]
    }

    // The basePath option makes Spark rebuild the year, month and day columns from the directory
    // names.
    try self.read.option("basePath", basePath).parquet(finalPaths: _*)
    catch {
      // Any read failure is logged and turned into an empty DataFrame with no columns.
      case e: Exception =>
        print("Error reading paths: " + finalPaths.mkString(",") + ", error: " + e.getLocalizedMessage)
        self.emptyDataFrame
    }

  }

  final def checkPathForRepartition(pathString: String, listExclusionPaths: List[String]): Boolean = {
    // The match is a case-insensitive suffix test, so "/user/x/.trash" matches ".Trash".
    listExclusionPaths.exists{ exclPath => pathString.toUpperCase.endsWith(exclPath.toUpperCase) }
  }

  /**
   * Returns a one-element array with the outcome for this directory.
   */
  final def repartitionDirectory(pathString: String, hdfsHandler : org.apache.hadoop.fs.FileSystem
                           , numberOfFiles: Int, totalSizeMB : Double, desiredFileSizeMB: Double, shuffle: Boolean): Array[(String, RepartitionDirectoryType)] = {
    // Example: 300 MB in 10 files averages 30 MB, which is below a 128 MB target, so the else
    // branch runs.
    if ((totalSizeMB/numberOfFiles) >= desiredFileSizeMB) {
      print("Correct average file size for: " + pathString + ", total size MB: " + totalSizeMB + ", number of files: " + numberOfFiles + ", average size per file: " + (totalSizeMB / numberOfFiles) + "\n")
      Array((pathString, CorrectlyPartitioned))
    } else {
      // ceil(300 / 128) = 3 files. An empty directory gives 0 here, so it is left as it is.
      val desiredNumberOfFiles = Math.ceil(totalSizeMB / desiredFileSizeMB).toInt
      if (desiredNumberOfFiles < numberOfFiles) {
        print("Incorrect average file size for: " + pathString + ", total size MB: " + totalSizeMB + ", number of files: " + numberOfFiles + ", average size per file: " + (totalSizeMB / numberOfFiles) + ", repartition to: " + desiredNumberOfFiles + " files\n")
        try {
          // Shuffle spreads rows evenly across the new files at the cost of a full shuffle, while
          // coalesce only merges existing partitions.
          val df = if (shuffle) self.read.parquet(pathString).repartition(desiredNumberOfFiles)
          else self.read.parquet(pathString).coalesce(desiredNumberOfFiles)
          // The data is written to a sibling "_tmp" path first, so the source is read fully before
          // it is deleted and the copy renamed into its place.
          df.write.format("parquet").mode("overwrite").save(pathString + "_tmp")
          hdfsHandler.delete(new Path(pathString), true)
          hdfsHandler.rename(new Path(pathString + "_tmp"), new Path(pathString))
          Array((pathString, Repartitioned))
        } catch {
          // Any failure in reading, writing or swapping is reported as NotAParquetDirectory.
          case e: Throwable => print("Not able to repartition: " + pathString + ", exception: " + e.getMessage + "\n")
            Array((pathString, NotAParquetDirectory))
        }
      } else {
        print("Not repartitioning: " + pathString + ", total size MB: " + totalSizeMB + ", number of files: " + numberOfFiles + ", average size per file: " + (totalSizeMB / numberOfFiles) + ", repartition to: " + desiredNumberOfFiles + " files is greater than actual number of files\n")
        Array((pathString, CorrectlyPartitioned))
      }
    }
  }

  final def checkDirectoryPathFilesSize(pathString: String, hdfsHandler : org.apache.hadoop.fs.FileSystem
                                  , desiredFileSizeMB : Double, listExclusionPaths: List[String], shuffle: Boolean) : Array[(String, RepartitionDirectoryType)] = {
    // Lists only the direct children, and each child directory is handed back to
    // checkPathFilesSize.
    val files = hdfsHandler.listLocatedStatus(new Path(pathString))
    val builder = new scala.collection.mutable.ArrayBuffer[(String, RepartitionDirectoryType)]

    while(files.hasNext) {
      val file = files.next()
      if (file.isDirectory) {
        print("File: " + file.getPath.toString + ", is a directory checking\n")
        // Subdirectories are checked with the caller's size and exclusion list.
        builder ++= checkPathFilesSize(pathString + "/" + file.getPath.getName, hdfsHandler, desiredFileSizeMB, listExclusionPaths, shuffle = shuffle)
      } else {
        print("File: " + pathString + "/" + file.getPath.getName + ", is a file not checking\n")
        // Plain files found next to subdirectories are reported but never rewritten.
        builder += ((pathString + "/" + file.getPath.getName, NotADirectory))
      }
    }
    builder.toArray
  }

  /**
   * Entry point of the recursive walk. Excluded paths stop at once, leaf directories are sized and
   * repartitioned, and directories with subdirectories are expanded.
   */
  final def checkPathFilesSize(pathString: String, hdfsHandler : org.apache.hadoop.fs.FileSystem = FileSystem.get(self.sparkContext.hadoopConfiguration), desiredFileSizeMB : Double = 128, listExclusionPaths: List[String] = List(".sparkStaging", ".Trash"), shuffle: Boolean): Array[(String, RepartitionDirectoryType)] = {
    print("Checking directory: " + pathString + "\n")

    if (checkPathForRepartition(pathString, listExclusionPaths)) {
      print("Not checking directory: " + pathString + ", as it is in list of exclusions\n")
      Array((pathString, FilteredDirectory))
    } else {
      val path = new Path(pathString)
      val summaryDirectory = hdfsHandler.getContentSummary(path)

      // The content summary's directory count includes the path itself, so 1 means no
      // subdirectories. The byte length is divided by KiloByte squared to get MB.
      if (summaryDirectory.getDirectoryCount == 1) repartitionDirectory(pathString, hdfsHandler, summaryDirectory.getFileCount.toInt, summaryDirectory.getLength/(BdaCoreUtils.KiloByte*BdaCoreUtils.KiloByte).toDouble, desiredFileSizeMB, shuffle)
      else {
        print("Path: " + pathString + ", contains subdirectories not repartition\n")
        checkDirectoryPathFilesSize(pathString, hdfsHandler, desiredFileSizeMB, listExclusionPaths, shuffle = shuffle)
      }
    }
  }

  final def checkPathFilesSize(pathString: String, desiredFileSizeMB : Double, exclusionPaths : String, shuffle: Boolean) : Array[(String, RepartitionDirectoryType)] = {
    // The exclusions arrive as one string split on '|', so ".Trash|_tmp" becomes List(".Trash",
    // "_tmp").
    checkPathFilesSize(pathString, FileSystem.get(self.sparkContext.hadoopConfiguration), desiredFileSizeMB, exclusionPaths.split('|').toList, shuffle = shuffle)
  }

}

class DataFrameUtilsFunctions(self: DataFrame) {

  def filterByDate(year: Integer, month: Integer, day: Integer, partitions: Column*): DataFrame = {

    val dateToCalculate = new DateTime(year, month, day, 0, 0, DateTimeZone.UTC).getMillis
    // The difference is in whole days, because the milliseconds are integer-divided, and it is
    // absolute. The UDF is registered by name on the SQL context, so each call re-registers it
    // with its own target date.
    val dateDiffInDaysFunction = self.sqlContext.udf.register("dateDiffInDaysFunction", (year: Integer, month: Integer, day: Integer) => math.abs((new DateTime(year, month, day, 0, 0, DateTimeZone.UTC).getMillis - dateToCalculate) / (1000 * 60 * 60 * 24)))

    val dfWithDiffDates = self.withColumn("diff_dates", dateDiffInDaysFunction(self("year"), self("month"), self("day")))

    // Rows are ordered within each partition group by distance from the target date. Among rows at
    // equal distance, row_number picks one with no fixed order.
    val w = Window.partitionBy(partitions: _*).orderBy(asc("diff_dates"))
    // Example: with a target of the 10th, rows for the 8th and the 11th have distances 2 and 1, so
    // the 11th is kept.
    val dfFiltered = dfWithDiffDates.withColumn("rn_tmp", row_number().over(w)).filter(col("rn_tmp") === 1)

    // The kept row's real date is moved to year_orig, month_orig and day_orig, and the target date
    // is stamped into year, month and day.
    dfFiltered.drop(col("rn_tmp")).withColumnRenamed("year", "year_orig").withColumnRenamed("month", "month_orig").withColumnRenamed("day", "day_orig").withColumn("year", lit(year)).withColumn("month", lit(month)).withColumn("day", lit(day))
  }
}

trait UtilsDsl {

  /**
   * Bringing UtilsDsl into scope lets these helpers be called directly on DataFrame and SQLContext
   * values.
   */
  implicit def dataFrameUtilsFunctions(self: DataFrame): DataFrameUtilsFunctions = new DataFrameUtilsFunctions(self)

  implicit def sqlContextUtilsFunctions(self: SQLContext): SQLContextUtilsFunctions = new SQLContextUtilsFunctions(self)
}

object UtilsDsl extends UtilsDsl {

  def getPathsPeriod(basePath: String, start: String, end: String): Array[String] = {
    getPathsPeriod(basePath, BdaCoreUtils.FmtDateUtc.parseDateTime(start), BdaCoreUtils.FmtDateUtc.parseDateTime(end))
  }

  // one path per day between start and end, both included; the dates are swapped when start is after end
  @tailrec
  def getPathsPeriod(basePath: String, start: DateTime, end: DateTime, paths: Array[String] = Array()): Array[String] = {
    // Example: from the 8th to the 10th, the 8th and 9th are appended while stepping forward, and
    // the 10th is appended when start equals end. Numbers are not zero-padded, giving for example
    // "/month=3/day=8".
    if (start == end) paths ++ Array(basePath + "/year=" + start.year().get() + "/month=" + start.monthOfYear().get() + "/day=" + start.dayOfMonth().get())
    else if (start > end) getPathsPeriod(basePath, end, start)
    else getPathsPeriod(basePath, start.plusDays(1), end, paths ++ Array(basePath + "/year=" + start.year().get() + "/month=" + start.monthOfYear().get() + "/day=" + start.dayOfMonth().get()))
  }
}
