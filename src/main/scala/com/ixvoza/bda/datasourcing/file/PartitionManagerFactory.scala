/*
 * Builds each PartitionManager by wrapping the file manager that the injected FileManagerFactory
 * returns for the given name.
 */
package com.ixvoza.bda.datasourcing.file

import com.ixvoza.bda.datasourcing.conversion.partition._
import scaldi.Injectable
import scaldi.Injector

class PartitionManagerFactory(implicit val inj: Injector) extends Injectable {
  lazy val fileManagerFactory = inject[FileManagerFactory]

  def getFileManagerByName(partitionManagerName: String): PartitionManager = new PartitionManager(fileManagerFactory.getFileManagerByName(partitionManagerName))
}
