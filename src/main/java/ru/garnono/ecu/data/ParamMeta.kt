package ru.garnono.ecu.data

/** Описание одного параметра: имя, единица измерения, подсказка. */
data class ParamMeta(val name: String, val unit: String, val hint: String)
