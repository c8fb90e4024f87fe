/*
 * Declares only scanning, the one SDK call that AccessManager itself makes.
 */
package sdk

interface SdkManager {
    fun startScanning()
}
