/*
 * Holds the device maker, model, brand and which vendor services are present.
 */
package family.wari.app

data class DeviceCapabilities(
    val manufacturer: String,
    val model: String,
    val googleServices: Boolean,
    val huaweiServices: Boolean,
    val brand: String = ""
)
