/*
 * Carries out the file-manager operations on the local disk with java.io and java.nio, and reports
 * most outcomes as a Boolean instead of throwing. The listing methods turn directory entries into
 * FileProperties or IngestionFile records that carry each file's size and last-modified time.
 * moveFile, deleteFile, deleteFileNow and deleteDirectory catch exceptions, log them and return
 * false. Paths arrive either as strings or as Hadoop Path objects, and the Path objects are
 * reduced to a local path string through toUri.getPath. The ACL methods do no ACL work: directory
 * creation goes to createDirectory, and the other two return at once.
 */
package com.ixvoza.bda.datasourcing.file

import java.io._
import java.nio.file._
import java.nio.file.attribute.{BasicFileAttributes, PosixFilePermission, PosixFilePermissions}

import com.ixvoza.bda.datasourcing.utils.{Constants, FileUtils}
import org.apache.commons.io.filefilter.WildcardFileFilter
import org.apache.hadoop.fs.Path
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer
import scala.io.{Codec, Source}
import scala.util.Try
import scala.util.matching.Regex

class LocalFileManager extends FileManager {

  private val logger = LoggerFactory.getLogger(getClass)

  override def getFiles(directoryPath: String, recursively: Boolean): List[FileProperties] = {
    // The glob "*" matches any single file name, so the matcher lets through every entry the walk
    // hands to visitFile.
    val matcher = FileSystems.getDefault().getPathMatcher("glob:" + "*")
    val filePropertiesList: ListBuffer[FileProperties] = ListBuffer.empty
    // walkFileTree descends into every subdirectory only when recursively is set; otherwise depth 1
    // keeps to the files of directoryPath itself.
    Files.walkFileTree(new File(directoryPath).toPath, java.util.EnumSet.noneOf(classOf[FileVisitOption]),
      if (recursively) Integer.MAX_VALUE else 1, new SimpleFileVisitor[java.nio.file.Path]() {
      override def visitFile(file: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult = {
        // With a depth limit, directories that sit at the deepest level are passed to visitFile,
        // so this check keeps them out of the result.
        if (!attrs.isDirectory && matcher.matches(file.getFileName)) {
          // The bare file name fills both the second and fourth fields, and the third holds the
          // path as the walk produced it.
          val fileProperties = FileProperties(file.toFile.getAbsolutePath, file.toFile.getName, file.toFile.getPath, file.toFile.getName, file.toFile.length(), new DateTime(file.toFile.lastModified()))
          filePropertiesList += fileProperties
        }

        FileVisitResult.CONTINUE
      }
    })
    filePropertiesList.toList
  }

  /**
   * Recursive and depth-first, and the starting directory itself is left out: for a/b/c,
   * getDirectories("a") yields "a/b" and then "a/b/c", while plain files contribute Nil.
   */
  override def getDirectories(directoryPath: String): List[String] =
    new File(directoryPath).listFiles.flatMap { file =>
      if (file.isDirectory) {
        file.getPath :: getDirectories(file.getPath)
      } else Nil
    }.toList

  override def rename(sourcePath: String, targetPath: String): Boolean = {
    val file = new File(sourcePath)
    file.renameTo(new File(targetPath))
  }

  override def getDirectoryFiles(directoryPath: String): List[IngestionFile] = {
    val file = new File(directoryPath)
    // listFiles returns null when the path is not a readable directory, and Option turns that case
    // into an empty list.
    if (Option(file.listFiles()).isDefined) {
      file
        .listFiles()
        .filter(_.isFile)
        .map(file => IngestionFile(file.getName, file.getAbsolutePath, new DateTime(file.lastModified()), file.length(), List()))
        .toList
    } else List()

  }

  override def getDirectoryFiles(directoryPath: String, filenameFilter: String): List[IngestionFile] = {
    val file = new File(directoryPath)
    // WildcardFileFilter matches names against * and ? patterns, for example "*.csv".
    val fileFilter: FileFilter = new WildcardFileFilter(filenameFilter)
    if (Option(file.listFiles(fileFilter)).isDefined) {
      file
        .listFiles(fileFilter)
        .filter(_.isFile)
        .map(file => IngestionFile(file.getName, file.getAbsolutePath, new DateTime(file.lastModified()), file.length(), List()))
        .toList
    } else List()
  }

  override def moveFile(ingestionFile: IngestionFile, destinationPath: String): Boolean = {
    // Taking the URI path of the Hadoop Path drops any scheme and leaves a plain local path.
    val sourceFilePath = new File(ingestionFile.getFileFullPath.toUri.getPath()).toPath
    // The target is destinationPath joined with the file's own name, so "/out" and "a.csv" give
    // "/out/a.csv".
    val destinationFilePath = new File(new Path(destinationPath, ingestionFile.filename).toUri.getPath()).toPath

    try{
      // ATOMIC_MOVE either completes as a single filesystem operation or throws, for example when
      // the source and target are on different file systems, and that case returns false.
      Files.move(sourceFilePath, destinationFilePath, StandardCopyOption.ATOMIC_MOVE)
      logger.debug(s"MoveFile - SourceFilePath=[$sourceFilePath], DestinationFilePath=[$destinationFilePath]");
      true
    } catch {
      case ioEx: IOException =>
        logger.error(s"MoveFile - SourceFilePath=[$sourceFilePath]", ioEx)
        false
      case secEx: SecurityException =>
        logger.error(s"Security Exception on file [${ingestionFile.fileFullPath}]", secEx)
        false
      case faeEx: FileAlreadyExistsException =>
        logger.error(s"FileAlreadyExist on file [${ingestionFile.fileFullPath}]", faeEx)
        false
      case ex: Throwable =>
        logger.error("Error moving files...", ex)
        false
    }
  }

  override def copyFile(ingestionFile: IngestionFile, destinationPath: String): Boolean = {
    val sourceFilePath = ingestionFile.getFileFullPath
    val destinationFilePath = new Path(destinationPath, ingestionFile.filename)
    true
  }

  override def checkIfExists(path: String): Boolean = new File(path).exists()

  /**
   * A regular file is removed with File.delete, and any other path is treated as a directory and
   * removed with its contents; the method returns true whenever no exception is thrown.
   */
  override def deleteFile(path: String): Boolean = {
    try {
      val file = new File(path)
      if (file.isFile) {
        file.delete()
      } else {
        org.apache.commons.io.FileUtils.deleteDirectory(file)
      }
      true
    } catch {
      case ex: Exception =>
        logger.error(s"deleteFile - FilePath=[$path], ${ex.getMessage}", ex)
        false
    }
  }

  /**
   * Follows the same steps and gives the same result as deleteFile, and differs only in the log
   * prefix.
   */
  override def deleteFileNow(path: String): Boolean = {
    try {
      val file = new File(path)
      if (file.isFile) {
        file.delete()
      } else {
        org.apache.commons.io.FileUtils.deleteDirectory(file)
      }
      true
    } catch {
      case ex: Exception =>
        logger.error(s"deleteFileNow - FilePath=[$path], ${ex.getMessage}", ex)
        false
    }
  }

  override def writeToFile(path: Path, content: String): Unit = {
    // Opening in append mode adds the content at the end of the file, creating it if missing, with
    // a newline after each call.
    val fileWriter = new FileWriter(path.toUri.getPath, true)

    try {
      fileWriter.append(content + "\n")
    }
    finally {
      fileWriter.close()
    }
  }

  override def readFileLines(path: Path): Iterator[String] = {
    implicit val codec: Codec = Constants.DefaultEncoding
    // Lines are read with Constants.DefaultEncoding and buffered, so the file is closed before returning.
    val source = Source.fromFile(path.toUri.getPath)
    try source.getLines.toList.iterator finally source.close()
  }

  override def createDirectory(directoryPath: String): Boolean = {
    val file = new File(directoryPath)
    // mkdirs also creates any missing parent directories, and returns false if the directory
    // already exists.
    file.mkdirs()
  }

  override def setPermissions(perms: Set[PosixFilePermission], path: String): Unit = {
    try {
      logger.debug(s"Setting permissions ${PosixFilePermissions.toString(perms)} on path $path")
      Files.setPosixFilePermissions(Paths.get(path), perms)
    }
  }

  override def deleteDirectory(directoryPathToBeDeleted: String): Boolean = {
    try {
      val directoryToBeDeleted = new File(directoryPathToBeDeleted)
      if (directoryToBeDeleted.isDirectory) {
        // deleteQuietly does not throw and instead reports failure through its Boolean result.
        val result = org.apache.commons.io.FileUtils.deleteQuietly(directoryToBeDeleted)
        logger.debug(s"Deleting Directory=[$directoryPathToBeDeleted]");
        result
      }else{
        logger.debug(s"Path directoryPathToBeDeleted=[$directoryPathToBeDeleted] is not a directory.");
        false
      }
    }
    catch {
      case ex: Exception =>
        logger.error(s"Error deleting directory=[$directoryPathToBeDeleted]", ex);
        false
    }
  }

  /**
   * The checksum is read from the companion file named by FileUtils.getCheckSumFileName, with its
   * lines joined without separators; any failure, such as a missing file, gives None.
   */
  override def getFileCheckSum(pathToFile: String): Option[String] =
    Try {
      val source = Source.fromFile(
        FileUtils.getCheckSumFileName(pathToFile),
        Constants.DefaultEncoding.toString()
      )
      try source.getLines().mkString finally source.close()
    }.toOption

  override def createDirectoryWithTheCorrectACLs(path: String): Boolean = createDirectory(path)
  override def copyAclFromFolderToFiles(filesToUpdateACL: List[FileProperties], pathWithCorrectACL: String): Unit = ()
  override def removeEntriesFromACL(path: String, regex: Regex) = true
}
