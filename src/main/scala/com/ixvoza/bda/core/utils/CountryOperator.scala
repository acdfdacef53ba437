package com.ixvoza.bda.core.utils

//Is specified though combination of Mobile Country Code and Mobile Network Code
//Hold name of the operator, mnc and country to which it belongs
case class CountryOperator(mnc: String, operator: String, country: Country)
