/*
 * The app version the bridge reports.
 */
package version

class FixedVersion(val name: String)
