/*
 * The failures installUpdate tells apart when it classifies an attempt: a bad HTTP status for the
 * APK (network), too little free space (environment) and a download whose SHA-256 does not match
 * the manifest (network once, build when it repeats).
 */
package app.installer

class HttpStatusException(message: String) : Exception(message)

class InsufficientSpaceException(message: String) : Exception(message)

class Sha256MismatchException(message: String) : Exception(message)
