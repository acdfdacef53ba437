/*
 * Translates a field value through a broadcast lookup dictionary when the field has a dictionary
 * action, and otherwise returns it unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.row

//Internal imports
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversionDictionaryItem, ConfigurationConversionFieldAction, ConfigurationConversionDictionary}

//External imports
import org.apache.spark.broadcast.Broadcast

object RowDictionaryExecutor {
  def applyDictionary(fieldActions: List[ConfigurationConversionFieldAction], broadcast: Option[Broadcast[_]], value:String):String = {
    val dictionaryActions = fieldActions.filter(fieldAction => "dictionary".equals(fieldAction.actionType))
    // Both are needed: without a broadcast, a dictionary action is ignored and the value passes
    // through.
    if(dictionaryActions.nonEmpty && broadcast.isDefined) {
      val dictionary = broadcast.get.value.asInstanceOf[ConfigurationConversionDictionary]
      // The first item with a matching key wins, and a value with no match becomes an empty string
      // rather than the original.
      val item = dictionary.items.find(item => item.key == value).getOrElse(new ConfigurationConversionDictionaryItem("",""))
      item.value
    } else {
      value
    }
  }
}
