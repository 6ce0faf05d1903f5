/*
 * Gender filter options, each paired with its API string value.
 */
package com.NortaRel.ai.ui.viewmodel

enum class GenderFilter(val apiValue: String) { ANY(""), MALE("male"), FEMALE("female") }
