/*
 * A pair of optional minimum and maximum file sizes, where either bound may be absent.
 */
package com.ixvoza.bda.datasourcing.file

case class FileSizeRange(minFileSize: Option[Long], maxFileSize: Option[Long]) {

}
