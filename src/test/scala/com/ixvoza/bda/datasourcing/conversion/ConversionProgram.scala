package com.ixvoza.bda.datasourcing.conversion

import com.ixvoza.bda.datasourcing.command.CommandFactory
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.conversion.parser.ConversionServiceCommandLineParser

/** DataConversionService's command line run in a child JVM (its main reads the jar's manifest, absent in tests). */
object ConversionProgram {
  def main(arguments: Array[String]): Unit = {
    val parameters = new ConversionServiceCommandLineParser("", "", "").getParser().parse(arguments, ConversionCommandLineParameters()).get
    CommandFactory.getCommand(parameters)(new ConversionModule(parameters)).execute()
    sys.exit(0)
  }
}
