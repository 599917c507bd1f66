/*
 * The settings a JsonDecoder tree reader is made with: kotlinx.serialization's own
 * JsonConfiguration, which callers take from Json.configuration.
 */
package model

import kotlinx.serialization.json.JsonConfiguration

typealias JsonSettings = JsonConfiguration
