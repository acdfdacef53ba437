package com.ixvoza.bda.core.utils

//Hold all the information related to specific country.
// E.g. mcc: 255, callingCode: 380, isoCode: UA, name: Ukraine
case class Country(mcc: String, callingCode: String, isoCode: String, name: String)
