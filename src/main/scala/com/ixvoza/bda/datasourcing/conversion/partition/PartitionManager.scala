/*
 * Discovers partition directories under a path through the file manager and lists the files inside
 * them. Each directory path is split into plain segments, which form the root, and key=value
 * segments, which form both the partition map and the raw partition path; getFullPartitionPath
 * joins them back so getPartitionFiles can list that directory.
 */
package com.ixvoza.bda.datasourcing.conversion.partition

import com.ixvoza.bda.datasourcing.domain.{FileSystemPartition, PartitionValuesKey}
import com.ixvoza.bda.datasourcing.file.{FileManager, FileProperties}

class PartitionManager(fileManager: FileManager) {

  def getDirectoryPartitions(directoryPath: String): Set[FileSystemPartition] = {
    fileManager.getDirectories(directoryPath).map { directory =>
      // Every segment without "=" joins the root, wherever it sits; "a/b/month=03" gives root
      // "a/b", map month -> 3 and path "month=03".
      val rootDirectory = directory.split("/").filterNot(_.contains("=")).mkString("/")
      val partitions: Map[PartitionValuesKey.Value, Int] = directory.split("/").filter(_.contains("=")).map { partition =>
        // A non-numeric value makes parseInt throw, and a repeated key keeps its last value in the
        // map.
        PartitionValuesKey.withName(partition.split("=").head) -> Integer.parseInt(partition.split("=").last)
      }.toMap
      FileSystemPartition(rootDirectory, partitions, Some(directory.split("/").filter(_.contains("=")).mkString("/")))
    }.toSet
  }

  def getPartitionFiles(partition: FileSystemPartition): Set[FileProperties] = {
    fileManager.getFiles(getFullPartitionPath(partition)).toSet
  }

  def getFullPartitionPath(partition: FileSystemPartition): String = {
      // Segments are the partition's directories as named on disk, so "month=03" keeps its zero.
      List(partition.rootDirectory) ::: partition.getPartitionPath.split("/").filter(_.nonEmpty).toList mkString "/"
  }

}
