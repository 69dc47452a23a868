/*
 * Holds the parsed service response; any status other than 200 is reported with errorDescription
 * as an error.
 */
package com.telrato.preciosclarosscanner

data class Result(var status: Int = 0,
                  var errorDescription: String = "",
                  var total: Int = 0,
                  var maxLimitPermitido: Int = 0,
                  var totalPagina: Int = 0,
                  var producto: Product = Product(),
                  var sucursales: List<Branch> = listOf())
