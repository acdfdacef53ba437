/*
 * Picks a file manager by name: "local" gives a LocalFileManager and "hdfs" gives an
 * HDFSFileManager, with a new instance on every call.
 */
package com.ixvoza.bda.datasourcing.file

import scaldi.Injectable
import scaldi.Injector

class FileManagerFactory()(implicit val inj: Injector) extends Injectable {
  def getFileManagerByName(fileManagerName: String) : FileManager = fileManagerName match {
    case "local" => new LocalFileManager
    case "hdfs" => new HDFSFileManager
    // Matching is exact, so any other name, including "HDFS", throws a plain Exception that names
    // the requested manager.
    case _      => throw new Exception(s"Filemanager [$fileManagerName] not found.")
  }
}
