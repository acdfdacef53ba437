package com.ixvoza.bda.datasourcing.conversion.util

import java.sql.{Date, Timestamp}

import com.ixvoza.bda.datasourcing.conversion.configuration.SchemaFieldType._
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionField
import org.joda.time.format.DateTimeFormat
import org.joda.time.{DateTime, DateTimeZone}

object FieldConversion {

  val defaultDateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS"
  val defaultDateFormat = "yyyy-MM-dd"

  def convert(field: ConfigurationConversionField, fieldValue: Any): Any = {

    fieldValue match {

      case (null) => null
      // Blank strings become "" for STRING fields and null for every other type.
      case value: String if value.trim.isEmpty => emptyValue(field, fieldValue.toString.trim)
      case _ => {
        val stringFieldValue = fieldValue.toString.trim
        field.fieldType match {

          case BOOLEAN => stringFieldValue.toBoolean
          case DATE => {
            val formatter = DateTimeFormat.forPattern(field.format.getOrElse(defaultDateFormat))
            val datetime = DateTime.parse(stringFieldValue, formatter)
            new Date(datetime.getMillis)
          }
          case INTEGER => stringFieldValue.toInt
          case LONG => stringFieldValue.toLong
          case DOUBLE => stringFieldValue.toDouble
          // BIGINT is read as Long, so values outside the Long range throw.
          case BIGINT => stringFieldValue.toLong
          case FLOAT => stringFieldValue.toFloat
          // This returns the untrimmed original value.
          case STRING => fieldValue
          case TIMESTAMP => {
            val fieldFormat = field.format.getOrElse(defaultDateTimeFormat)
            // Surrounding quotes are stripped only for timestamps.
            val fieldValue = stringFieldValue.stripPrefix("\"").stripSuffix("\"").trim
            val (datetime, datetimeUtc, offSet) = expandDatetime(fieldValue, fieldFormat)
            // Expand only when the format carries an offset or the expand flag is set
            if (!hasOffset(fieldFormat) && !field.expand) {
              // Without an offset or the expand flag, a plain Timestamp is returned. Otherwise the
              // result is a 4-tuple, with None where there is no offset.
              datetime
            } else
              (datetime, datetimeUtc.getOrElse(None), offSet.getOrElse(None), fieldValue)
          }
          case _ if SUPPORTED_COMPLEX_TYPES exists (field.fieldType startsWith _) => fieldValue
          case _ => throw new Exception(s"Field Type not supported [${field.fieldType}] on field [${field.name}]")
        }
      }
    }
  }

  def expandDatetime(fieldValue: String, fieldFormat: String) = {

    val formatter = DateTimeFormat.forPattern(fieldFormat)
    if (hasOffset(fieldFormat)) {

      //date with offset
      val datetime = DateTime.parse(fieldValue, formatter.withOffsetParsed)

      //datetime value without offset
      val fieldValueWithoutOffset = datetime.toLocalDateTime.toString

      //Creat datetime without offset using default format
      val defaultFormatWithoutOffset = "YYYY-MM-dd'T'HH:mm:ss.SSS"
      val formatterWithoutOffset = DateTimeFormat.forPattern(defaultFormatWithoutOffset)
      // The wall-clock part is reparsed in the JVM default zone, so the Timestamp holds the
      // source's local time.
      val datetimeWithoutOffset = DateTime.parse(fieldValueWithoutOffset, formatterWithoutOffset)

      //Create datetime in UTC
      val datetime_utc = DateTime.parse(fieldValue, formatter).withZone(DateTimeZone.UTC)

      //Creat datetime UTC using default format
      val defaultFormat = "YYYY-MM-dd'T'HH:mm:ss.SSS'Z'"
      val formatterWithOffset = DateTimeFormat.forPattern(defaultFormat)
      // The UTC wall-clock string is reparsed the same way, so this Timestamp holds UTC time read
      // in the JVM default zone.
      val datetimeUtcWithoutOffset = DateTime.parse(datetime_utc.toString, formatterWithOffset)

      val offset = datetime.getZone().toString()

      (new Timestamp(datetimeWithoutOffset.getMillis), Some(new Timestamp(datetimeUtcWithoutOffset.getMillis)), Some(offset))

    } else {
      val datetime = DateTime.parse(fieldValue, formatter)
      (new Timestamp(datetime.getMillis), None, None)
    }
  }

  // An offset is a Z pattern letter; a Z inside quotes, such as 'Z', is literal text.
  def hasOffset(fieldFormat: String) = fieldFormat.replaceAll("'[^']*'", "").contains("Z")

  def emptyValue(field: ConfigurationConversionField, fieldValue: Any) = {
    if (field.fieldType == STRING) fieldValue else null
  }

}
