/*
 * Declares a file-private UUID constant, parsed once from its canonical text form.
 */
package ru.garnono.ecu.data

import java.util.UUID

private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
