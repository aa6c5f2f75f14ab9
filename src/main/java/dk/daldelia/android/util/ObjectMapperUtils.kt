/*
 * Builds a new Jackson ObjectMapper on every call, with the Kotlin and Joda modules registered so
 * Kotlin classes and Joda date-time types can be read and written.
 */
package dk.daldelia.android.util

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.joda.JodaModule
import com.fasterxml.jackson.module.kotlin.KotlinModule

object ObjectMapperUtils {
    @JvmStatic
    fun getObjectMapper(): ObjectMapper {
        val objectMapper = ObjectMapper()
        return objectMapper.registerModule(KotlinModule()).registerModule(JodaModule())
    }
}
