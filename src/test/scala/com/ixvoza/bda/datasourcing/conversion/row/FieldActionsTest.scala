/*
 * Checks the row field actions and the typing step of RowOperations, and timestamp parsing in
 * FieldConversion. conversion writes a throwaway configuration with one string field and one row
 * fieldAction per entry of actions, so a row of the inputs lines up column by column with the
 * expected outputs. Fields in extraFields are appended after these. The configuration is read
 * through the HBase-backed reader decorator, using the local properties file.
 */
package com.ixvoza.bda.datasourcing.conversion.row

import java.nio.file.Files
import java.sql.Timestamp
import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.conversion.configuration.XmlConfigurationConversionReaderDecorator
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionField
import com.ixvoza.bda.datasourcing.conversion.di.XmlConfigurationConversionReaderModule
import com.ixvoza.bda.datasourcing.conversion.util.FieldConversion
import com.ixvoza.bda.datasourcing.exception.InvalidFieldConversionException
import org.apache.spark.sql.Row
import org.junit.Assert.assertEquals
import org.junit.Test

class FieldActionsTest {

  // column -> (fieldAction actionParameter, actionMethod, input, expected output)
  private val actions = Seq(
    ("addOffset", "+01:00", "2026-12-01 10:00", "2026-12-01 10:00+01:00"),
    ("commaReplace", "source=,;replace=.", "1,5", "1.5"),
    ("stringReplace", "source=-,replace=/", "2026-12-01", "2026/12/01"),
    ("replace", "email,phone", "mail jo.doe@example.com tel 07700900123", "mail <email> tel <phone number>"),
    ("replaceByNull", "N/A", "N/A", null),
    ("standardiseDatetime", "yyyyMMddHHmmss", "2026-12-01 10:11:12.345", "20261201101112"),
    ("utcToLocalDatetime", "", "2026-12-01T10:00:00+02:00", "2026-12-01 08:00:00"),
    ("trimQuotes", "", "\"quoted \"\"text\"", "quoted \"\"text"),
    ("trimString", "", "\t padded ", "padded"),
    ("toLower", "", "MiXeD", "mixed"),
    ("toUpper", "", "MiXeD", "MIXED"),
    ("numberOnly", "", "+44 (0) 7700-900", "4407700900"),
    ("euNumberFormat", "", "1.234,5", "1234.5"),
    ("changeNumberFormat", "", "1,234.5", "1.234,5"),
    ("removeDecimals", "", "12.75", "12"),
    ("removeZeroDecimals", "", "12.00", "12"),
    ("removePhonePrefix", "", "+447700900123", "447700900123"),
    ("postcodeUkFormat", "", "sw1a-1aa", "SW1A 1AA"),
    ("cleanField", "", "secret", ""))

  /**
   * Each field name and its actionParameter are both the action's name, and the tuple's second
   * element becomes actionMethod, so every field runs only its own action. A euNumberFormat action
   * on amount is always written but matters only when extraFields declares that field. A random
   * configurationId keeps separate calls apart.
   */
  private def conversion(extraFields: String) = {
    val xml = Files.createTempFile("actions", ".xml")
    Files.write(xml,
      s"""<configuration debugMode="false" verbose="false"><dataConversions>
         |<dataConversion configurationId="${UUID.randomUUID()}"><dataRoot path="/tmp/actions"/><conversionActions><readAction><files type="DELIMITED"/></readAction></conversionActions><schema>
         |${actions.map(a => s"""<field name="${a._1}" type="string" required="false"/>""").mkString}$extraFields</schema>
         |<fieldActions>${actions.map(a => s"""<fieldAction fieldName="${a._1}" actionType="row" actionParameter="${a._1}" actionMethod="${a._2}"/>""").mkString}
         |<fieldAction fieldName="amount" actionType="row" actionParameter="euNumberFormat"/></fieldActions>
         |</dataConversion></dataConversions></configuration>""".stripMargin.getBytes)
    new XmlConfigurationConversionReaderDecorator()(new XmlConfigurationConversionReaderModule(Some(LocalHBase.PropertiesFile)))
      .readConfiguration(xml.toString).dataConversions.head
  }

  @Test
  def eachRowActionTransformsItsColumn(): Unit = {
    // The inputs form one row in schema order, and the result is matched to actions by position.
    val converted = RowOperations.applyCellTypesAndFunctions(conversion(""), Row.fromSeq(actions.map(_._3)))
    // The action name is the assertion message, so a failure names its action. zip stops at the
    // shorter of the two sequences.
    actions.zip(converted).foreach { case (action, value) => assertEquals(action._1, action._4, value) }
  }

  @Test
  def actionsRunBeforeTypingAndAFailedTypeRejectsTheRow(): Unit = {
    // amount is appended as a required double after all the string fields.
    val typed = conversion("""<field name="amount" type="double" required="true"/>""")
    // 1.234,5 parses as 1234.5 only because euNumberFormat rewrites it before the value is typed.
    assertEquals(1234.5, RowOperations.applyCellTypesAndFunctions(typed, Row.fromSeq(actions.map(_._3) :+ "1.234,5")).last)
    try {
      // A value that no action can make numeric must throw; reaching the next line means it was
      // typed anyway.
      RowOperations.applyCellTypesAndFunctions(typed, Row.fromSeq(actions.map(_._3) :+ "many"))
      throw new AssertionError("a value that is no number was typed")
    } catch {
      // The message names the failing field in brackets. The AssertionError thrown above is
      // another type, so this clause does not catch it.
      case expected: InvalidFieldConversionException => assert(expected.getMessage.contains("[amount]"))
    }
  }

  @Test
  def timestampsWithAZeroOffsetOrAQuotedZAreTyped(): Unit = {
    // A timestamp field with only the given format set.
    def field(format: String) = ConfigurationConversionField(name = "at", fieldType = "timestamp", format = Some(format), order = 0)
    val ten = Timestamp.valueOf("2026-12-01 10:00:00")
    // With an offset format, the result is a tuple of two timestamps, the zone name and the
    // original text.
    assertEquals((ten, ten, "UTC", "2026-12-01 10:00:00+00:00"), FieldConversion.convert(field("yyyy-MM-dd HH:mm:ssZZ"), "2026-12-01 10:00:00+00:00"))
    // A quoted Z is matched as literal text and gives a plain Timestamp.
    assertEquals(ten, FieldConversion.convert(field("yyyy-MM-dd'T'HH:mm:ss'Z'"), "2026-12-01T10:00:00Z"))
    // Such a field adds no expand fields to the schema.
    assertEquals(Nil, conversion("""<field name="at" type="timestamp" format="yyyy-MM-dd'T'HH:mm:ss'Z'" required="false"/>""").conversionSchema.getExpandFields)
  }
}
