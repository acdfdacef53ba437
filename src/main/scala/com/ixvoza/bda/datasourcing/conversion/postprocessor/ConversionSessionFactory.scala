/*
 * Gives out a new, empty ConversionSession on every create call, behind a factory trait.
 */
package com.ixvoza.bda.datasourcing.conversion.postprocessor

trait ConversionSessionFactory {
  def create: ConversionSession
}

object ConversionSessionFactoryImpl extends ConversionSessionFactory {
  def create: ConversionSession = {
    return new ConversionSession
  }
}
