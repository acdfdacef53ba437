/*
 * An interface that supplies Hadoop FileSystem handles, one for the local file system and one for
 * HDFS.
 */
package com.ixvoza.bda.datasourcing.file

import org.apache.hadoop.fs.FileSystem

trait FileSystemFactory {
  def getLocalFileSystem(): FileSystem
  def getHDFSFileSystems(): FileSystem
}
