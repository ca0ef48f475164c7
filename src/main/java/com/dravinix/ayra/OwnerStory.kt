/*
 * Exposes one function, text, taking a user string and a female flag.
 */
package com.dravinix.ayra

object OwnerStory {
    fun text(user: String, female: Boolean) = ""
}
