/*
 * An immutable record of one file's full name, short name, path, type, size and last-modified time
 * as a Joda DateTime, with value equality from the case class.
 */
package com.ixvoza.bda.datasourcing.file

import org.joda.time.DateTime

case class FileProperties(fullFilename: String,
                          filename: String,
                          path: String,
                          fileType: String,
                          fileSize: Long,
                          lastModifiedOn: DateTime) {

}
