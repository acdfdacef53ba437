/*
 * An Exception subclass built from a message alone, with no cause.
 */
package com.ixvoza.bda.datasourcing.exception

class InvalidFieldConversionException(message: String) extends Exception(message) {
}
