/*
 * Creates Hadoop FileSystem handles from new Configuration objects that map the hdfs and file
 * schemes to their implementation classes. Both methods return the default file system that the
 * configuration names. The HDFS variant first adds cluster XML files from HADOOP_CONF_DIR when
 * that variable is set.
 */
package com.ixvoza.bda.datasourcing.file

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, LocalFileSystem, Path}
import org.apache.hadoop.hdfs.DistributedFileSystem
import org.slf4j.LoggerFactory

class FileSystemFactoryImpl extends FileSystemFactory {

  private val logger = LoggerFactory.getLogger(this.getClass)

  override def getLocalFileSystem(): FileSystem = {
    val configurationLocal = new Configuration()
    // register the file system classes explicitly for both schemes
    configurationLocal.set("fs.hdfs.impl", classOf[DistributedFileSystem].getName)
    configurationLocal.set("fs.file.impl", classOf[LocalFileSystem].getName)
    // FileSystem.get picks the file system from fs.defaultFS, here taken only from the default
    // resources, and Hadoop may return a cached instance.
    FileSystem.get(configurationLocal)
  }

  override def getHDFSFileSystems(): FileSystem = {
    val configurationHDFS = new Configuration()
    // register the file system classes explicitly for both schemes
    configurationHDFS.set("fs.hdfs.impl", classOf[DistributedFileSystem].getName)
    configurationHDFS.set("fs.file.impl", classOf[LocalFileSystem].getName)

    // load the cluster configuration files when a Hadoop configuration directory is set
    val configDirMaybe = Option(System.getenv("HADOOP_CONF_DIR"))
    if (configDirMaybe.isDefined) {
      val configDir = configDirMaybe.get
      logger.info(s"Using HDFS configuration files from [$configDir].")

      // Resources added later override earlier ones for keys not marked final.
      configurationHDFS.addResource(new Path(configDir + "/core-site.xml"))
      configurationHDFS.addResource(new Path(configDir + "/hdfs-site.xml"))
      configurationHDFS.addResource(new Path(configDir + "/ssl-client.xml"))
      configurationHDFS.addResource(new Path(configDir + "/yarn-site.xml"))
      configurationHDFS.addResource(new Path(configDir + "/mapred-site.xml"))

    }
    // When HADOOP_CONF_DIR is unset, this builds the same configuration as getLocalFileSystem.
    FileSystem.get(configurationHDFS)

  }
}
