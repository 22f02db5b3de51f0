package com.daldeto.theme

/** One theme of the catalogue: the package name of its app and the address of its image. */
data class DataCell(val packageName: String, val imageUrl: String)
