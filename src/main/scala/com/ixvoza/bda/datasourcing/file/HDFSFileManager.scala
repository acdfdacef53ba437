/*
 * Implements the FileManager operations on a Hadoop FileSystem that is fetched once from an
 * injected FileSystemFactory and held in hdfs for every call. Listing methods walk directories
 * with listStatus and recurse into subdirectories. The ACL methods read a folder's ACL, turn its
 * default entries into access entries for target files, or strip matching named entries.
 * createDirectoryWithTheCorrectACLs chains createDirectory and removeEntriesFromACL. Several
 * methods log failures and return false instead of throwing.
 */
package com.ixvoza.bda.datasourcing.file

import java.io._
import java.nio.file.{Files, StandardCopyOption}
import java.nio.file.attribute.{PosixFilePermission, PosixFilePermissions}

import org.apache.commons.io.filefilter.WildcardFileFilter
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.{AclUtil, AclStatus, FsPermission, AclEntry, AclEntryScope}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try
import scala.util.matching.Regex

class HDFSFileManager(implicit inj: Injector) extends FileManager with Injectable {

  private val logger = LoggerFactory.getLogger(getClass)
  private val fileSystemFactory = inject[FileSystemFactory]

  /**
   * Shared by every method; created once when the manager is constructed.
   */
  val hdfs = fileSystemFactory.getHDFSFileSystems

  override def getFiles(directoryPath: String, recursively: Boolean): List[FileProperties] = {
    hdfs.listStatus(new Path(directoryPath)).flatMap { status =>
      status match {
        case fileStatus if fileStatus.isFile  =>
          val segments = fileStatus.getPath.toUri.getPath.split( "/" )
          // Drops the filename and any segment containing "=", e.g. /data/part=a/x.csv splits to
          // "", data, part=a, x.csv and yields "/data".
          val path = segments.dropRight(1).filterNot(_.contains( "=" )).mkString( "/" )
          val filename = segments.last
          // getting only the text after the last '.'
          val fileType = filename.substring(filename.lastIndexOf( "." ) + 1, filename.length)
          // With no dot, lastIndexOf returns -1 and fileType is the whole name, e.g. README gives
          // README.
          val file = FileProperties(fileStatus.getPath.toUri.getPath, filename, path, fileType, fileStatus.getLen, new DateTime( status.getModificationTime ))
          List(file)
        // Non-file entries are descended into only when recursively is set; otherwise they
        // contribute nothing.
        case _ if recursively => getFiles(status.getPath.toUri.getPath, recursively)
        case _ => List()
      }
    }.toList
  }

  override def getDirectories(directoryPath: String): List[String] = {
    hdfs.listStatus(new Path(directoryPath)).flatMap { listStatus  =>
      listStatus match {
        case status if status.isDirectory =>
          val path = status.getPath.toUri.getPath
          // Pre-order result: each directory's path comes before its descendants, and the extra
          // listStatus skips recursion into empty directories.
          path :: (hdfs.listStatus(status.getPath).length match {
            case length if length > 0 => getDirectories(status.getPath.toUri.getPath)
            case _ => List()
          })
        case _ => List()
      }
    }.toList
  }

  /**
   * Returns hdfs.rename's own boolean; any exception is logged and mapped to false.
   */
  override def rename(sourcePath: String, targetPath: String) = {
    try {
      logger.info(s"HDFS Rename sourcePath=[$sourcePath] targetPath=[$targetPath]")
      hdfs.rename(new Path(sourcePath), new Path(targetPath))
    } catch {
      case e: Exception =>
        logger.error(s"Error renaming [$sourcePath] to [$targetPath] with exception [${e.getMessage}]", e)
        false
    }
  }

  @tailrec
  private def getPathOrExistingParent(path: Path): Path = {
    // Climbs parents until one exists, e.g. /a/b/c with only /a present yields /a.
    if (!hdfs.exists(path) && path != path.getParent) {
      getPathOrExistingParent(path.getParent)
    } else {
      path
    }
  }

  override def copyAclFromFolderToFiles(filesToUpdateACL: List[FileProperties], pathWithCorrectACL: String): Unit = {
    // Uses the nearest existing ancestor, so a folder not yet created still supplies an ACL.
    val existingParentPathCorrectACL = getPathOrExistingParent(new Path(pathWithCorrectACL))
    val folderAcl = getAclStatus(existingParentPathCorrectACL.toString)

    // folderAcl is None on LocalFileSystem, so nothing is applied and only a warning is logged.
    if(folderAcl.isDefined){
      val fileStatus = hdfs.getFileStatus(existingParentPathCorrectACL)
      // Folder permission bits plus entries give the full ACL; its default entries, as access
      // entries, replace each file's ACL.
      val aclToSet = getAclToSetFromFolderDefault(folderAcl.get.getEntries, fileStatus.getPermission)
      filesToUpdateACL.foreach(file => hdfs.setAcl(new Path(file.fullFilename), aclToSet.asJava))
    } else {
      logger.warn(s"Impossible to copy ACL rules from $existingParentPathCorrectACL to $filesToUpdateACL")
    }
  }

  /**
   * The "*" wildcard accepts every name.
   */
  override def getDirectoryFiles(directoryPath: String): List[IngestionFile] = getDirectoryFiles(directoryPath, "*")

  override def getDirectoryFiles(directoryPath: String, filenameFilter: String): List[IngestionFile] = {
    hdfs.listStatus(new Path(directoryPath), new PathFilter {
      val fileFilter = new WildcardFileFilter(filenameFilter)
      // Only the last path component is matched; results are direct child files only, with no
      // recursion.
      override def accept(path: Path): Boolean = fileFilter.accept(new File(path.getName))
    }).filter(_.isFile).map(convertToIngestionFile).toList
  }

  override def moveFile(ingestionFile: IngestionFile, destinationPath: String): Boolean = {
    // Only the URI path is kept, so the move runs through java.nio on the JVM's default
    // filesystem, not through hdfs.
    val sourceFilePath: java.nio.file.Path = new File(ingestionFile.getFileFullPath.toUri.getPath).toPath
    val destinationFilePath: java.nio.file.Path = new File(new Path(destinationPath, ingestionFile.filename).toUri.getPath ).toPath
    try {
      // ATOMIC_MOVE throws an IOException when the move can't be atomic, which then yields false.
      Files.move( sourceFilePath, destinationFilePath, StandardCopyOption.ATOMIC_MOVE )
      true
    } catch {
      case e: IOException =>
        logger.info( s"MoveFile - SourceFilePath=[$sourceFilePath], DestinationFilePath=[$destinationFilePath], ${e.getMessage}" )
        false
      case e: SecurityException =>
        logger.info( s"Security Exception on file [${ingestionFile.fileFullPath}] Exception=[$e]" )
        false
      // Any other Throwable is also swallowed and returns false.
      case _: Throwable =>
        logger.info( "Error moving files..." )
        false
    }
  }

  override def copyFile(ingestionFile: IngestionFile, destinationPath: String): Boolean = {
    // delSrc false keeps the local source; the target is destinationPath/filename and only
    // IOException is caught.
    val deleteFileOnSource = false
    val sourceFilePath = ingestionFile.getFileFullPath
    val destinationFilePath = new Path(destinationPath, ingestionFile.filename)
    try {
      hdfs.copyFromLocalFile(deleteFileOnSource, sourceFilePath, destinationFilePath)
      logger.info(s"CopyFile - SourceFilePath=[$sourceFilePath], DestinationFilePath=[$destinationFilePath]")
      true
    } catch {
      case e: IOException =>
        logger.error(s"CopyFile - SourceFilePath=[$sourceFilePath], DestinationFilePath=[$destinationFilePath], ${e.getMessage}", e)
        false
    }
  }

  override def checkIfExists(path: String): Boolean = hdfs.exists(new Path(path))

  /**
   * deleteOnExit only marks the path for deletion when the FileSystem closes; it does not delete
   * now.
   */
  override def deleteFile(path: String): Boolean = hdfs.deleteOnExit(new Path(path))

  /**
   * Non-recursive, so deleting a non-empty directory fails.
   */
  override def deleteFileNow(path: String): Boolean = hdfs.delete(new Path(path), false)

  override def writeToFile(path: Path, content:String) : Unit = {
    val fin = hdfs.create(path)
    // writeBytes keeps only the low eight bits of each char, one byte per character.
    fin.writeBytes(content)
    fin.close()
  }

  override def readFileLines(path:Path) : Iterator[String] =  {
    hdfs.exists(path) match {
      case true => {
        // The whole file is buffered before returning, so the iterator outlives the reader closed
        // in finally; a missing path gives an empty iterator.
        val bfr   = new BufferedReader( new InputStreamReader(hdfs.open(path)) )
        try {
          val arrayBuffer = ArrayBuffer[String]()
          var line: String = bfr.readLine()
          while (Option(line).isDefined) {
            arrayBuffer += line
            line = bfr.readLine()
          }
          arrayBuffer.iterator
        } finally {
          bfr.close()
        }
      }
      case false => Iterator()
    }
  }

  override def createDirectory(directoryPath: String): Boolean = hdfs.mkdirs(new Path(directoryPath))

  override def setPermissions(perms: Set[PosixFilePermission], path: String) : Unit = {
    // FsPermission.valueOf needs a type character plus nine rwx characters, e.g. owner read and
    // write on a file give "-rw-------".
    val fileTypeIdentifier = if (hdfs.isDirectory(new Path(path))) "d" else "-"
    val fsPermission: FsPermission = FsPermission.valueOf(fileTypeIdentifier + PosixFilePermissions.toString(perms.asJava))
    logger.debug(s"Setting permissions ${fsPermission.toString} on path $path")
    hdfs.setPermission(new Path(path), fsPermission)
  }

  override def deleteDirectory(directoryPathToBeDeleted: String): Boolean = {
    val deleteRecursively = true
    try {
      val directoryPath = new Path(directoryPathToBeDeleted)
      // Missing paths and plain files return false without deleting anything.
      if (hdfs.isDirectory(directoryPath))  {
        val result = hdfs.delete(directoryPath, deleteRecursively)
        logger.debug(s"Deleting Directory=[$directoryPathToBeDeleted]")
        result
      } else {
        logger.debug(s"Path directoryPathToBeDeleted=[$directoryPathToBeDeleted] is not a directory.")
        false
      }
    } catch {
      case e: IOException =>
        logger.error(s"Error deleting directory=[$directoryPathToBeDeleted]", e)
        false
    }
  }

  override def getFileCheckSum(pathToFile: String): Option[String] = {
    // Bytes are rendered as signed decimals with no separator; a failing call or a null checksum
    // gives None.
    Try(
      hdfs.getFileChecksum(new Path(pathToFile)).getBytes.map(_.toString).mkString
    ).toOption
  }

  private def convertToIngestionFile(fileStatus: FileStatus): IngestionFile = {
    // Size comes from getContentSummary, one extra hdfs call per listed file.
    IngestionFile(fileStatus.getPath.getName, fileStatus.getPath.toString, new DateTime(fileStatus.getModificationTime), hdfs.getContentSummary(fileStatus.getPath).getLength, List())
  }

  private def getAclStatus(pathString: String): Option[AclStatus] = {
    hdfs match {
      // LocalFileSystem yields None, so ACL work is skipped for it.
      case _: LocalFileSystem => None
      case _                  => Some(hdfs.getAclStatus(new Path(pathString)))
    }
  }

  override def removeEntriesFromACL(pathString: String, regex: Regex): Boolean = {
    try {
      val aclStatus: Option[AclStatus] = getAclStatus(pathString)
      if (aclStatus.isDefined) {
        logger.debug( s"ACL status of ${pathString} is: ${aclStatus}" )
        // Whole-name match against the pattern text; unnamed entries, whose getName is null, are
        // never removed.
        val aclEntriesToRemove = aclStatus.get.getEntries.asScala.filter( entry => Option( entry.getName ).exists( _.matches( regex.toString ) ) )
        if ( !aclEntriesToRemove.isEmpty ) {
          logger.debug( s"Removing the following ACL entries: ${aclEntriesToRemove}." )
          hdfs.removeAclEntries( new Path( pathString ), aclEntriesToRemove.asJava )
        }
      }
      // Also true when there is no ACL or no entry matched.
      true
    } catch {
      case e: Exception =>
        logger.error( s"Failure when trying to revoke access to the ${regex} groups for ${pathString}:", e )
        false
    }
  }

  override def createDirectoryWithTheCorrectACLs(path: String): Boolean = {
    if (createDirectory(path)) {
      logger.debug( s"Removing access to the Data Science groups (inherited from the parent directory) to ${path}." )
      // mkdirs also returns true for an existing directory, so its matching entries are stripped
      // as well.
      removeEntriesFromACL( path, """bdp[mr]ds.*""".r)
    }else{
      logger.warn(s"Failed to create the directory '$path'")
      false
    }
  }

  protected def getAclToSetFromFolderDefault(aclFolderEntries: java.util.List[AclEntry], folderPermission: FsPermission) = {
    // Merges the permission bits with the entries into a full ACL, then keeps only the
    // default-scope entries.
    val defaultAclToSet = AclUtil
      .getAclFromPermAndEntries(folderPermission, aclFolderEntries)
      .asScala
      .toList
      .filter(_.getScope == AclEntryScope.DEFAULT)

    def cloneWithAccessScope(acl: AclEntry): AclEntry = {
      new AclEntry.Builder()
        .setName(acl.getName)
        .setPermission(acl.getPermission)
        .setScope(AclEntryScope.ACCESS)
        .setType(acl.getType)
        .build()
    }

    // Each default entry becomes an access entry with the same name, type and permission; a folder
    // with no default entries gives an empty list.
    defaultAclToSet.map(cloneWithAccessScope)
  }
}
