/*
 * Converts size strings such as "512" or "2G" into a byte count: the digits are parsed, then
 * multiplied by a power of KiloByte chosen by an optional case-insensitive k, m or g suffix.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

import com.ixvoza.bda.core.utils.BdaCoreUtils.{KiloByte}

object DigitalStorageSizeUtil {
  /**
   * Any other text, including spaces, signs or decimals, makes size throw
   * IllegalArgumentException.
   */
  private val sizeSpec = """^(\d+)(k|K|m|M|g|G)?$""".r
  private val KibiByte = KiloByte
  private val MebiByte = KibiByte * KibiByte
  private val GibiByte = KibiByte * MebiByte
  private case class StorageSize(value: Long, unit: Option[String])

  /**
   * For "3m" the result is 3 * MebiByte.
   */
  def bytes(sizeStr: String) = size(sizeStr).value * unitFactor(size(sizeStr).unit)

  private def size(sizeStr: String) = {
    sizeStr match {
      case sizeSpec(sizeVal, sizeUnit) => StorageSize(sizeVal.toLong, Option(sizeUnit))
      case _ => throw new IllegalArgumentException(s"Illegal Filesize pattern : [$sizeStr]")
    }
  }

  // Without a unit the size is taken as bytes
  private def unitFactor(unit: Option[String]) = {
    unit.map(unitValue).getOrElse(1)
  }

  private def unitValue(charStr: String) = {
    charStr match {
      // The pattern lets through only these three letters, so this match always finds a case.
      case s if s.matches("(?i)k") => KibiByte
      case s if s.matches("(?i)m") => MebiByte
      case s if s.matches("(?i)g") => GibiByte
    }
  }
}
