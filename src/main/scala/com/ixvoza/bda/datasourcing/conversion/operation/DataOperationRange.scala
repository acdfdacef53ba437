/*
 * Pairs an optional HDFS partition range with a file size range to bound one operation.
 */
package com.ixvoza.bda.datasourcing.conversion.operation

import com.ixvoza.bda.datasourcing.domain.HDFSPartitionRange
import com.ixvoza.bda.datasourcing.file.FileSizeRange

case class DataOperationRange(HDFSPartitionRange: Option[HDFSPartitionRange], fileSizeRange: FileSizeRange)
