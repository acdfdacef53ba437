/*
 * Immutable record pairing one file's metadata with a configuration id, a weight and a pending
 * count.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.util.UUID
import com.ixvoza.bda.datasourcing.domain.FileMetadata

case class FileLoad(configurationId : UUID, fileMetadata: FileMetadata, jobLoadWeight : Double, totPendingFiles : Int = 0)
