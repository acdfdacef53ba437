package com.ixvoza.bda.datasourcing.file

import java.nio.file.attribute.PosixFilePermission

import org.apache.hadoop.fs.Path

import scala.util.matching.Regex

/**
 * File operations over string paths, implemented by the local and HDFS managers; only writeToFile
 * and readFileLines take a Hadoop Path.
 */
trait FileManager{
  /**
   * recursively defaults to false, so only the given directory is listed.
   */
  def getFiles(directoryPath: String, recursively: Boolean = false): List[FileProperties]
  def getDirectories(directoryPath: String): List[String]

  def rename(sourcePath: String, targetPath: String): Boolean

  def getDirectoryFiles(directoryPath: String): List[IngestionFile]
  def getDirectoryFiles(directoryPath: String, filenameFilter: String): List[IngestionFile]
  def moveFile(ingestionFile: IngestionFile, destinationPath: String): Boolean
  def copyFile(ingestionFile: IngestionFile, destinationPath: String): Boolean

  def setPermissions(perms: Set[PosixFilePermission], path: String): Unit

  def checkIfExists(path: String): Boolean
  def deleteFile(path: String): Boolean
  def deleteFileNow(path: String): Boolean
  /**
   * Takes a Hadoop Path, unlike the String-based methods above.
   */
  def writeToFile(path: Path, content: String): Unit

  def readFileLines(path: Path): Iterator[String]

  def createDirectory(directoryPath: String): Boolean

  def deleteDirectory(directoryPathToBeDeleted: String): Boolean

  def getFileCheckSum(pathToFile: String): Option[String]

  /**
    * Removes ACL entries from a file or folder
    */
  def removeEntriesFromACL(path: String, regex: Regex): Boolean

  /**
    * Will create a directory and add the correct ACLs
    * @return  False if the directory already exists or if the operation fails for any reason
    */
  def createDirectoryWithTheCorrectACLs(path: String): Boolean

  /**
    * This will read the ACLs for the path specified and will add the same ACLS to all the files provided in the list
    */
  def copyAclFromFolderToFiles(filesToUpdateACL: List[FileProperties], pathWithCorrectACL: String): Unit
}
