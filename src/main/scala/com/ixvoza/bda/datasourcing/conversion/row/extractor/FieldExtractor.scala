/*
 * Defines row-to-fields splitting and a factory that picks a delimited or a fixed-width extractor
 * from the file type. The fixed-width extractor cuts each configured field out of the row by
 * character position.
 */
package com.ixvoza.bda.datasourcing.conversion.row.extractor

import com.ixvoza.bda.datasourcing.conversion.configuration.{Delimited, FixedWidth}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationSourceFileDetails
import org.slf4j.LoggerFactory

/**
  * Given a SourceFileDetails, it returns its fields.
  */
trait FieldExtractor {

  def getFields(row: String): Array[String]

  /**
   * Mapping is lazy, so getFields runs on each row only as the iterator is consumed.
   */
  def getFieldsOverPartition(iter: Iterator[String]): Iterator[Array[String]] = iter.map(row => getFields(row))
}
object FieldExtractor {
  private val logger = LoggerFactory.getLogger(this.getClass)

  def apply(sourceFileDetails: ConfigurationSourceFileDetails): FieldExtractor = sourceFileDetails.fileType match {
    case Delimited => new DelimitedFieldExtractor(sourceFileDetails)
    case FixedWidth => new FixedWidthFieldExtractor(sourceFileDetails)
    case unknownType => throw new IllegalArgumentException(s"Error: $unknownType is unknown!")
  }

  private class FixedWidthFieldExtractor(sourceFileDetails: ConfigurationSourceFileDetails) extends FieldExtractor with Serializable {
    override def getFields(row: String): Array[String] = {

      sourceFileDetails.sourceFields.map { sourceField =>
        val startPosition = sourceField.start.getOrElse(0)
        // The end position is inclusive, hence the +1. For "abcdefg", start 2 and end 4 give
        // substring(2,5), which is "cde". A missing end reads to the end of the row.
        val endPosition = sourceField.end.getOrElse(row.length - 1) + 1

        try {
          row.substring(startPosition, endPosition)
        } catch {
          // An out-of-range slice is logged, and null is returned for that field instead of
          // failing the row.
          case _: Exception => {
            val message = s"Error getting the rowSegment from startPosition=[$startPosition] to endPosition=[$endPosition] in the line=[$row]"
            logger.info(message)
            null
          }
        }
      }.toArray
    }
  }
}
